/*
 * Mirrors chosen string and boolean resource IDs from the generated R class under two nested
 * holders. Each field copies the ID of the R entry with the same name, so code can pass these
 * fields wherever an R resource ID is expected. No methods are involved, and the values are fixed
 * once the class is initialized.
 */
package kr.co.sysavan.sspatcher;

public final class AppResources {
    /**
     * Holds string resource IDs, to be resolved with Context.getString or Resources.getString.
     */
    public static final class StringIds {
	/**
	 * Each field is a compile-time constant only if the R field it copies is one, so using these
	 * in switch labels depends on how R is generated.
	 */
	public static final int search_menu_title = R.string.search_menu_title;
	public static final int status_bar_notification_info_overflow = R.string.status_bar_notification_info_overflow;

	/**
	 * Font-family strings, one for each text style named in the suffix: body 1 and 2, button,
	 * caption, display 1 to 4, headline, menu, subhead and title.
	 */
	public static final int abc_font_family_body_1_material = R.string.abc_font_family_body_1_material;
	public static final int abc_font_family_body_2_material = R.string.abc_font_family_body_2_material;
	public static final int abc_font_family_button_material = R.string.abc_font_family_button_material;
	public static final int abc_font_family_caption_material = R.string.abc_font_family_caption_material;
	public static final int abc_font_family_display_1_material = R.string.abc_font_family_display_1_material;
	public static final int abc_font_family_display_2_material = R.string.abc_font_family_display_2_material;
	public static final int abc_font_family_display_3_material = R.string.abc_font_family_display_3_material;
	public static final int abc_font_family_display_4_material = R.string.abc_font_family_display_4_material;
	public static final int abc_font_family_headline_material = R.string.abc_font_family_headline_material;
	public static final int abc_font_family_menu_material = R.string.abc_font_family_menu_material;
	public static final int abc_font_family_subhead_material = R.string.abc_font_family_subhead_material;
	public static final int abc_font_family_title_material = R.string.abc_font_family_title_material;
	public static final int abc_action_bar_home_description = R.string.abc_action_bar_home_description;

	/**
	 * Labels and content descriptions used by the action menu, up button, action mode and activity
	 * chooser, named as in R.
	 */
	public static final int abc_action_menu_overflow_description = R.string.abc_action_menu_overflow_description;
	public static final int abc_action_bar_up_description = R.string.abc_action_bar_up_description;
	public static final int abc_action_mode_done = R.string.abc_action_mode_done;
	public static final int abc_activity_chooser_view_see_all = R.string.abc_activity_chooser_view_see_all;
	public static final int abc_activitychooserview_choose_application = R.string.abc_activitychooserview_choose_application;
	public static final int abc_capital_off = R.string.abc_capital_off;
	public static final int abc_capital_on = R.string.abc_capital_on;

	/**
	 * Labels for menu shortcut modifier keys, plus a prepend label, one field for each R entry of
	 * the same name.
	 */
	public static final int abc_menu_alt_shortcut_label = R.string.abc_menu_alt_shortcut_label;
	public static final int abc_menu_ctrl_shortcut_label = R.string.abc_menu_ctrl_shortcut_label;
	public static final int abc_menu_delete_shortcut_label = R.string.abc_menu_delete_shortcut_label;
	public static final int abc_menu_enter_shortcut_label = R.string.abc_menu_enter_shortcut_label;
	public static final int abc_menu_function_shortcut_label = R.string.abc_menu_function_shortcut_label;
	public static final int abc_menu_meta_shortcut_label = R.string.abc_menu_meta_shortcut_label;
	public static final int abc_menu_shift_shortcut_label = R.string.abc_menu_shift_shortcut_label;
	public static final int abc_menu_space_shortcut_label = R.string.abc_menu_space_shortcut_label;
	public static final int abc_menu_sym_shortcut_label = R.string.abc_menu_sym_shortcut_label;
	public static final int abc_prepend_shortcut_label = R.string.abc_prepend_shortcut_label;

	/**
	 * Search view hint and content descriptions, followed by the share action provider and toolbar
	 * collapse strings.
	 */
	public static final int abc_search_hint = R.string.abc_search_hint;
	public static final int abc_searchview_description_clear = R.string.abc_searchview_description_clear;
	public static final int abc_searchview_description_query = R.string.abc_searchview_description_query;
	public static final int abc_searchview_description_search = R.string.abc_searchview_description_search;
	public static final int abc_searchview_description_submit = R.string.abc_searchview_description_submit;
	public static final int abc_searchview_description_voice = R.string.abc_searchview_description_voice;
	public static final int abc_shareactionprovider_share_with = R.string.abc_shareactionprovider_share_with;
	public static final int abc_shareactionprovider_share_with_application = R.string.abc_shareactionprovider_share_with_application;
	public static final int abc_toolbar_collapse_description = R.string.abc_toolbar_collapse_description;

	/**
	 * Strings in the sspatcher namespace, covering dialog buttons, dialog titles and network error
	 * messages according to their names.
	 */
	public static final int sspatcher_check_update = R.string.sspatcher_check_update;
	public static final int sspatcher_dlg_cancel = R.string.sspatcher_dlg_cancel;
	public static final int sspatcher_dlg_confirm = R.string.sspatcher_dlg_confirm;
	public static final int sspatcher_dlg_exit = R.string.sspatcher_dlg_exit;
	public static final int sspatcher_dlg_retry = R.string.sspatcher_dlg_retry;
	public static final int sspatcher_dlg_update = R.string.sspatcher_dlg_update;
	public static final int sspatcher_fatal_dlg_title = R.string.sspatcher_fatal_dlg_title;
	public static final int sspatcher_fatal_failed_to_connect_to_server = R.string.sspatcher_fatal_failed_to_connect_to_server;
	public static final int sspatcher_network_airplane = R.string.sspatcher_network_airplane;
	public static final int sspatcher_network_file_invalid = R.string.sspatcher_network_file_invalid;
	public static final int sspatcher_network_file_not_downloaded = R.string.sspatcher_network_file_not_downloaded;
	public static final int sspatcher_network_not_available = R.string.sspatcher_network_not_available;
	public static final int sspatcher_network_timeout = R.string.sspatcher_network_timeout;
	public static final int sspatcher_notice_dlg_title = R.string.sspatcher_notice_dlg_title;
	public static final int sspatcher_patcher_updating_now = R.string.sspatcher_patcher_updating_now;
    }

    /**
     * Holds boolean resource IDs, to be read with Resources.getBoolean; the actual values come
     * from resource files and can vary with configuration qualifiers.
     */
    public static final class BoolIds {
	public static final int abc_action_bar_embed_tabs = R.bool.abc_action_bar_embed_tabs;
	public static final int abc_allow_stacked_button_bar = R.bool.abc_allow_stacked_button_bar;
	public static final int abc_config_actionMenuItemAllCaps = R.bool.abc_config_actionMenuItemAllCaps;

	/**
	 * Flags in the sspatcher namespace; only the ID is copied here, so a flag's current value must
	 * be read at run time through Resources.
	 */
	public static final int sspatcher_ssipdp_use_check_signature = R.bool.sspatcher_ssipdp_use_check_signature;
	public static final int sspatcher_ssudid_use_external_force = R.bool.sspatcher_ssudid_use_external_force;
	public static final int sspatcher_ssudid_use_external_under_android_m = R.bool.sspatcher_ssudid_use_external_under_android_m;
    }

}
