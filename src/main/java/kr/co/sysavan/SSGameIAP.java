/*
 * Routes store setup, product queries, purchases and restores from the game to SSIAPManager, and
 * sends each result back through the game's queue. initializeSSGameIAP (or initIAP) must run after
 * setApplication and setActivity, because it passes mApp and mAct to SSIAPManager. Until it sets
 * mPublishingStore, requestProducts does nothing, and purchases and restores report failure.
 * purchaseItem first consumes pending Google or Amazon purchases on the main thread, then builds a
 * ProductInfo from the item type and starts the purchase with the shared mExtraData. A successful
 * purchase persists mExtraData in SharedPrefs, where getLatestPurchaseValidationJson reads it
 * back.
 */
package kr.co.sysavan;

import android.app.Activity;
import android.app.Application;
import android.os.Handler;
import android.os.Looper;
import android.text.TextUtils;
import android.util.Log;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Hashtable;
import java.util.Map;

import kr.co.sysavan.ssgamelib.CommonGLQueueMessage;
import kr.co.sysavan.ssiap.SSIAPManager;
import kr.co.sysavan.ssiap.model.ProductInfo;
import kr.co.sysavan.ssiap.model.ProductType;
import kr.co.sysavan.ssiap.model.UnconsumedItem;
import kr.co.sysavan.util.SharedPrefs;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Static bridge between the game and SSIAPManager. Every result is handed to mQueueMessage, and
 * goes to the Unity handler when one is set, else to the native methods.
 */
public class SSGameIAP {
	/**
	 * Preference key under which the extra data of the last successful purchase is persisted
	 * through SharedPrefs.
	 */
	static final String PurchasedValidationPropKey = "_____PurchasedValidationReceipt_____";
	/**
	 * Passed to SSIAPManager only inside initIAP, so set it with setActivity before initializing;
	 * a later setActivity call does not reach the manager.
	 */
	static Activity mAct;
	static Application mApp;
	/**
	 * Store chosen at init. Null means IAP is off, which makes requestProducts return early and
	 * makes purchases and restores report Failed. doAfterConsumeAll also reads it to decide
	 * whether to consume pending purchases first.
	 */
	static SSIAPManager.Store mPublishingStore;
	/**
	 * Every callback to the game is run through this, so it must be set before any request result
	 * arrives; while it is null, those callbacks throw a NullPointerException.
	 */
	static CommonGLQueueMessage mQueueMessage;
	private static SSGameIAPUnityHandler mUnityHandler;
	
	public static void setApplication(Application app) {
		mApp = app;
	}
	
	public static void setActivity(Activity act) {
		mAct = act;
	}
	
	public static void setQueueMessage(CommonGLQueueMessage qmsg) {
		mQueueMessage = qmsg;
	}
	public static void setUnityHandler(SSGameIAPUnityHandler unityHandler) {
		mUnityHandler = unityHandler;
	}
	
	/**
	 * Carries only the chosen store. The factories write store credentials straight into the
	 * static SSIAPManager.Settings, so those take effect when the Config is created, not when it
	 * is passed to initializeSSGameIAP.
	 */
	public static class Config {
		private Config(SSIAPManager.Store iapLibraryToUse) {
			iapLibrary = iapLibraryToUse;
		}
		
		/**
		 * google IAP v3용 설정
		 */
		public static Config createForGoogle(String publicKey) {
			Config ret = new Config(SSIAPManager.Store.GoogleStoreV3);
			SSIAPManager.Settings.publicKey = publicKey;
			return ret;
		}
		/**
		 * Amazon IAP용 설정
		 */
		public static Config createForAmazon() {
			return new Config(SSIAPManager.Store.AmazonStore);
		}
		/**
		 * Xiaomi IAP용 설정
		 */
		public static Config createForXiaomi(String appId, String appKey) {
			Config ret = new Config(SSIAPManager.Store.Xiaomi);
			SSIAPManager.Settings.xiaomiAppId = appId;
			SSIAPManager.Settings.xiaomiAppKey = appKey;
			return ret;
		}
		
		public static Config createForAlipay() {
			return new Config(SSIAPManager.Store.Alipay);
		}
		
		private SSIAPManager.Store iapLibrary = null;
	}
	
	/**
	 * The key is passed as null, so any public key comes only from createForGoogle. A null config
	 * leaves the store null and IAP disabled.
	 */
	public static void initializeSSGameIAP(Config config) {
		if (config == null) {
			initIAP(null, null);
		} else {
			initIAP(null, config.iapLibrary);
		}
	}
	
	@Deprecated
	public static void initIAP(String key) {
		initIAP(key, SSIAPManager.Store.GoogleStoreV3);
	}
	
	@Deprecated
	public static void initIAP(String key, SSIAPManager.Store library) {
		// Each init resets these two settings to false before the store starts.
		SSIAPManager.Settings.debugMode = false;
		SSIAPManager.Settings.restoreFailed = false;

		// An empty or null key leaves any key already in Settings, such as the one from
		// createForGoogle, in place.
		if (!TextUtils.isEmpty(key)) {
			SSIAPManager.Settings.publicKey = key;
		}
		mPublishingStore = library;
		if (mPublishingStore != null) {
			// The manager is created with the Application first, then given the Activity, then set
			// up; the getInstance calls rely on initialize having run.
			SSIAPManager.initialize(mApp, mPublishingStore);				
			SSIAPManager.getInstance().setActivity(mAct);
			SSIAPManager.getInstance().startSetup();
		}
	}
	
	/**
	 * Takes a JSON array string such as ["gem_10","no_ads"]. Malformed JSON is caught and logged,
	 * and then no result reaches the game.
	 */
	public static void requestProducts(String jsonProductIdList) {
		if (mPublishingStore == null) {
			return;
		}
		
		try {
			JSONArray list = new JSONArray(jsonProductIdList);
			ArrayList<String> productIds = new ArrayList<String>();
			for (int i = 0; i < list.length(); i++) {
				productIds.add(list.getString(i));
			}
			
			SSIAPManager.getInstance().requestProductInfos(productIds, new SSIAPManager.ProductInfoListener() {

				@Override
				public void onResult(final boolean success,
						final Map<String, ProductInfo> products) {
					// The loop over results runs inside the game queue and sends one callback per
					// product; a failed or null result sends nothing.
					Runnable uiThreadRunnable = new Runnable() {

						@Override
						public void run() {
							if (success && products != null) {
								for (final String productId : products.keySet()) {
									final ProductInfo product = products.get(productId);
									
									String price = "";
									if (!TextUtils.isEmpty(product.priceMicros)) {
										try {
											// priceMicros is in millionths, so "1990000" gives
											// 1.99, formatted with Locale.US as "1.99" so the
											// decimal separator is always a dot. An empty or
											// unparsable value leaves price as "".
											double priceWithoutMicro = Double.parseDouble(product.priceMicros) / 1000000;
											price = String.format(java.util.Locale.US, "%.2f", priceWithoutMicro);
										} catch (NumberFormatException e) {
											Log.e("SSGameIAP", "", e);
										}
									}
									
									String currencyCode =  (TextUtils.isEmpty(product.currencyCode) ? "" : product.currencyCode);
									
									// The country comes from the device's default locale, not from
									// the store.
									String countryCode = java.util.Locale.getDefault().getCountry();
									
									if (mUnityHandler != null) {
										mUnityHandler.onProductInfoResult(productId, product.title, product.description, price, currencyCode, countryCode);
									} else {
										SSGameIAP.SSGameIAP_ProductInfoResult(productId, product.title, product.description, price, currencyCode, countryCode);
									}
									
								}
							}

						}
					};
					
					mQueueMessage.run(uiThreadRunnable);

				}
			});
		} catch (Exception e) {
			Log.e("SSGameIAP", "", e);
		}
	}

	/**
	 * Main-thread handler used by doAfterConsumeAll, so the consume check and the following action
	 * start on the UI thread whichever thread called purchaseItem.
	 */
	static Handler mHandler = new Handler(Looper.getMainLooper());
	/**
	 * Passed to every purchase call and read back by saveLatestPurchaseValidationJson and
	 * getPurchaseValidationJson; while it is empty, neither stores anything nor returns anything
	 * but "".
	 */
	static JSONObject mExtraData = new JSONObject();

	/**
	 * Returns true once the purchase request is started. Returns false when IAP is off, or when
	 * itemType is neither 1 (consumable) nor 2 (non-consumable); the outcome arrives later as a
	 * PurchaseType ordinal. For itemType 0, nothing at all is sent to the game.
	 */
	public static boolean purchaseItemInternal(final String productId, final String productName, final String productDescription, final int itemType) {
		if (mPublishingStore == null) {
			Runnable uiThreadRunnable = new Runnable() {
				
				@Override
				public void run() {
					if (mUnityHandler != null) {
						mUnityHandler.onPurchaseProductResult(productId, PurchaseType.PurchaseTypeFailed.ordinal());
					} else {
						SSGameIAP.SSGameIAP_PurchaseProductResult(productId, PurchaseType.PurchaseTypeFailed.ordinal());
					}
				}
			};
			
			mQueueMessage.run(uiThreadRunnable);
			
			return false;
		} else {
			// Maps ItemType ordinals to store product types: 1 to COUNTABLE_ITEM, 2 to
			// SINGLE_PERMANENCY_ITEM.
			Hashtable<Integer, ProductType> choices = new Hashtable<Integer, ProductType>();
			choices.put(ItemType.SSGameIAPItemTypeConsumable.ordinal(), ProductType.COUNTABLE_ITEM);
			choices.put(ItemType.SSGameIAPItemTypeNonConsumable.ordinal(), ProductType.SINGLE_PERMANENCY_ITEM);

			ProductType productType = choices.get(itemType);
			if (productType == null) return false;

			// The product id is also the second constructor argument, and the product is
			// registered with the manager before purchase is called with that same id.
			ProductInfo product = new ProductInfo(productId, productId, productName, productDescription, productType);
			
			SSIAPManager.getInstance().addProduct(product);
			
			SSIAPManager.getInstance().purchase(productId, new SSIAPManager.PurchaseListener() {

				@Override
				public boolean onResult(final SSIAPManager.Result result) {
					
					// Only SUCCESS persists mExtraData; finishRequest then runs for every result
					// before the game is told.
					if (result == SSIAPManager.Result.SUCCESS) {
						saveLatestPurchaseValidationJson();
					}
					SSIAPManager.getInstance().finishRequest();
					
					Runnable uithreadRunnable = new Runnable() {
						
						@Override
						public void run() {
							// An already-owned non-consumable counts as purchased, so a repeat buy
							// of a permanent item reports Purchased (1). Either way, the report
							// waits until pending Google or Amazon purchases are consumed.
							if ( result == SSIAPManager.Result.SUCCESS ||  (itemType == ItemType.SSGameIAPItemTypeNonConsumable.ordinal() && result == SSIAPManager.Result.ERROR_PURCHASED_ALREADY) ) {
								doAfterConsumeAll(new Runnable() {
									
									@Override
									public void run() {
										mQueueMessage.run(new Runnable() {
											
											@Override
											public void run() {
												if (mUnityHandler != null) {
													mUnityHandler.onPurchaseProductResult(productId, PurchaseType.PurchaseTypePurchased.ordinal());
												} else {
													SSGameIAP.SSGameIAP_PurchaseProductResult(productId, PurchaseType.PurchaseTypePurchased.ordinal());
												}
											}
										});
									}
								});
							} else {
								// A user cancel maps to PurchaseTypeNone (0); every other error
								// maps to PurchaseTypeFailed (3).
								if (result == SSIAPManager.Result.ERROR_PURCHASE_CANCEL) {
									if (mUnityHandler != null) {
										mUnityHandler.onPurchaseProductResult(productId, PurchaseType.PurchaseTypeNone.ordinal());
									} else {
										SSGameIAP.SSGameIAP_PurchaseProductResult(productId, PurchaseType.PurchaseTypeNone.ordinal());
									}
								} else {
									if (mUnityHandler != null) {
										mUnityHandler.onPurchaseProductResult(productId, PurchaseType.PurchaseTypeFailed.ordinal());
									} else {
										SSGameIAP.SSGameIAP_PurchaseProductResult(productId, PurchaseType.PurchaseTypeFailed.ordinal());
									}
								}
							}
						}
					};
					
					mQueueMessage.run(uithreadRunnable);

				
				return false;
			}
		}, null, mExtraData);

			return true;
		}
	}

	/**
	 * Empty extra data is not saved, so an older stored value survives a purchase that produced
	 * none.
	 */
	private static void saveLatestPurchaseValidationJson() {
		if (mExtraData != null && mExtraData.length() > 0) {
			String ret = mExtraData.toString();
			if (!TextUtils.isEmpty(ret)) {
				SharedPrefs.putString(PurchasedValidationPropKey, ret);
			}
		}
	}

	/**
	 * Stores "" instead of removing the key; getLatestPurchaseValidationJson returns "" for both
	 * cases alike.
	 */
	public static void clearLatestPurchaseValidationJson() {
		SharedPrefs.putString(PurchasedValidationPropKey, "");
	}

	public static String getLatestPurchaseValidationJson() {
		return SharedPrefs.getString(PurchasedValidationPropKey, "");
	}

	/**
	 * Returns the in-memory data, not the persisted copy, and returns "" while it is empty.
	 */
	public static String getPurchaseValidationJson() {
		String ret = "";

		if (mExtraData != null) {
			if (mExtraData.length() == 0) return ret;
			ret = mExtraData.toString();
		}

		return ret;
	}
	
	// Consumes pending purchases (Google/Amazon only) before running the action.
	private static void doAfterConsumeAll(final Runnable action) {
		// The post goes to the main looper even when the caller is already on the main thread, so
		// action runs on a later pass of the loop.
		mHandler.post(new Runnable() {
			
			@Override
			public void run() {
				if ( !(mPublishingStore == SSIAPManager.Store.GoogleStoreV3 || mPublishingStore == SSIAPManager.Store.AmazonStore) ) {
					action.run();
				} else {
					ArrayList<UnconsumedItem> consumableList = SSIAPManager.getInstance().getUnconsumedPurchases();
					if (consumableList.isEmpty()) {
						action.run();
					} else {
						// action runs once consuming finishes, whether each item was consumed or
						// not.
						SSIAPManager.getInstance().consumePurchases(consumableList, new SSIAPManager.ConsumeListener() {

							@Override
							public boolean onResult(boolean result,
									Collection<UnconsumedItem> success,
									Collection<UnconsumedItem> failure) {
								action.run();
								
								return true;
							}
						});
					}
				}
				
			}
		});
		
	}

	/**
	 * Returns true at once. The store check and the purchase happen later on the main thread, so a
	 * disabled store or a bad itemType never shows in this return value.
	 */
	public static boolean purchaseItem(final String productId, final String productName, final String productDescription, final int itemType) {
		doAfterConsumeAll(new Runnable() {
			
			@Override
			public void run() {
				purchaseItemInternal(productId, productName, productDescription, itemType);
			}
		});
		
		return true;
	}
	
	/**
	 * On success the game gets a JSON array of purchased ids, e.g. ["no_ads"].
	 * SUCCESS_BUT_NO_PURCHASED_ITEM is also reported as Restored, and any other result sends "[]"
	 * with Failed.
	 */
	public static void restoreNonConsumableItems() {
		if (mPublishingStore == null) {
			Runnable uiThreadRunnable = new Runnable() {

				@Override
				public void run() {
					if (mUnityHandler != null) {
						mUnityHandler.onRestoreProductResult("[]", PurchaseType.PurchaseTypeFailed.ordinal());
					} else {
						SSGameIAP.SSGameIAP_RestoreProductResult("[]", PurchaseType.PurchaseTypeFailed.ordinal());
					}
				}
			};

			mQueueMessage.run(uiThreadRunnable);
		} else {
			SSIAPManager.getInstance().restorePurchases(new SSIAPManager.PurchaseListener() {

				@Override
				public boolean onResult(final SSIAPManager.Result result) {
					SSIAPManager.getInstance().finishRequest();

				final JSONArray restored = new JSONArray();
				
				// Purchased ids are collected right away in the listener, while the callback to
				// the game runs later in the queue.
				if (result == SSIAPManager.Result.SUCCESS || result == SSIAPManager.Result.SUCCESS_BUT_NO_PURCHASED_ITEM) {
					Iterable<String> productIdSet = SSIAPManager.getInstance().getPurchasedProductIds();
					
					for (String productId : productIdSet) {
						restored.put(productId);
					}
				}
				
				Runnable uiThreadRunnable = new Runnable() {

					@Override
					public void run() {
						String restoredProducts = "[]";
						int restoreResult = PurchaseType.PurchaseTypeFailed.ordinal();
						if (result == SSIAPManager.Result.SUCCESS || result == SSIAPManager.Result.SUCCESS_BUT_NO_PURCHASED_ITEM) {
							restoredProducts = restored.toString();
							restoreResult = PurchaseType.PurchaseTypeRestored.ordinal();
						}
						if (mUnityHandler != null) {
							mUnityHandler.onRestoreProductResult(restoredProducts, restoreResult);
						} else {
							SSGameIAP.SSGameIAP_RestoreProductResult(restoredProducts, restoreResult);
						}
					}
				};

				mQueueMessage.run(uiThreadRunnable);

			
			return false;
		}
	});
}
}
	
	/**
	 * Sent to the game as ordinals, so reordering constants changes the ints the game receives:
	 * None 0, Purchased 1, Restored 2, Failed 3, FailedByHack 4.
	 */
	enum PurchaseType {
		PurchaseTypeNone,
		PurchaseTypePurchased,
		PurchaseTypeRestored,
		PurchaseTypeFailed, 
		PurchaseTypeFailedByHack
	}

	/**
	 * Callers pass the ordinal as itemType: 1 for consumable, 2 for non-consumable;
	 * purchaseItemInternal rejects 0.
	 */
	enum ItemType {
		SSGameIAPItemTypeNone,
		SSGameIAPItemTypeConsumable,
		SSGameIAPItemTypeNonConsumable
	}
	
	/**
	 * Ignores all its arguments; pending consumables are consumed by doAfterConsumeAll before each
	 * purchase instead.
	 */
	public static void consumePrevItems(String productId, String productName, String productDescription, int itemType) {
		// do nothing
	}


	/**
	 * These native fallbacks are used when no Unity handler is set, and each is called from a
	 * runnable run by mQueueMessage.
	 */
	public static native void SSGameIAP_ProductInfoResult(String productId, String productName, String productDescription, String price, String currencyCode, String payableCountry);
	public static native void SSGameIAP_PurchaseProductResult(String productId, int result);
	public static native void SSGameIAP_RestoreProductResult(String restoredProducts, int result);
	
	/**
	 * Once set, it takes every result in place of the native methods.
	 */
	public interface SSGameIAPUnityHandler {
		void onProductInfoResult(String productId, String productName, String productDescription, String price, String currencyCode, String payableCountry);
		void onPurchaseProductResult(String productId, int result);
		void onRestoreProductResult(String restoredProducts, int result);
	}
}
