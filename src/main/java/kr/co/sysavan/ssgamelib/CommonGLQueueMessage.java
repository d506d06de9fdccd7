/*
 * It has a single method, so a lambda or a method reference such as Runnable::run can serve as
 * one.
 */
package kr.co.sysavan.ssgamelib;

/**
 * Handed in by the game: runs each result on the game's own thread.
 */
public interface CommonGLQueueMessage {
	void run(Runnable runnable);
}
