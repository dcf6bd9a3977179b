/*
 * Static logging facade with one method name per level, each overloaded on its source (a Class or
 * any object) and on whether format arguments follow. Every public method ends in the private
 * invoke with the Level constant matching its own letter. The varargs forms first run
 * String.format, so a malformed pattern throws IllegalFormatException in the caller. Calls with no
 * extra arguments bind to the two-argument forms, so their text is never formatted.
 */
package com.github.prirodor.cappuccino.logger;

public class Logger {
	/**
	 * Each constant is used only by the public methods of the same letter.
	 */
	enum Level {
		V, I, D, W, E
	};

	/**
	 * Java picks these forms over the varargs ones when no arguments follow, so v(Foo.class,
	 * "100%") passes "100%" unchanged.
	 */
	public static void v(Class clz, String message) {
		invoke(Level.V, clz, message);
	}

	public static void i(Class clz, String message) {
		invoke(Level.I, clz, message);
	}

	public static void d(Class clz, String message) {
		invoke(Level.D, clz, message);
	}

	public static void w(Class clz, String message) {
		invoke(Level.W, clz, message);
	}

	public static void e(Class clz, String message) {
		invoke(Level.E, clz, message);
	}

	/**
	 * A Class argument still goes to the Class overloads above, because Class is more specific
	 * than Object.
	 */
	public static void v(Object obj, String message) {
		invoke(Level.V, obj, message);
	}

	public static void i(Object obj, String message) {
		invoke(Level.I, obj, message);
	}

	public static void d(Object obj, String message) {
		invoke(Level.D, obj, message);
	}

	public static void w(Object obj, String message) {
		invoke(Level.W, obj, message);
	}

	public static void e(Object obj, String message) {
		invoke(Level.E, obj, message);
	}

	/**
	 * Formatting happens before invoke: v(Foo.class, "%d items", 3) hands "3 items" on.
	 */
	public static void v(Class clz, String message, Object... args) {
		message = String.format(message, args);
		invoke(Level.V, clz, message);
	}

	public static void i(Class clz, String message, Object... args) {
		message = String.format(message, args);
		invoke(Level.I, clz, message);
	}

	public static void d(Class clz, String message, Object... args) {
		message = String.format(message, args);
		invoke(Level.D, clz, message);
	}

	public static void w(Class clz, String message, Object... args) {
		message = String.format(message, args);
		invoke(Level.W, clz, message);
	}

	public static void e(Class clz, String message, Object... args) {
		message = String.format(message, args);
		invoke(Level.E, clz, message);
	}

	public static void v(Object obj, String message, Object... args) {
		message = String.format(message, args);
		invoke(Level.V, obj, message);
	}

	public static void i(Object obj, String message, Object... args) {
		message = String.format(message, args);
		invoke(Level.I, obj, message);
	}

	public static void d(Object obj, String message, Object... args) {
		message = String.format(message, args);
		invoke(Level.D, obj, message);
	}

	public static void w(Object obj, String message, Object... args) {
		message = String.format(message, args);
		invoke(Level.W, obj, message);
	}

	public static void e(Object obj, String message, Object... args) {
		message = String.format(message, args);
		invoke(Level.E, obj, message);
	}

	public static void printStackTrace(Throwable throwable) {
	}

	/**
	 * Common sink for all public overloads, where a Class source arrives typed as Object.
	 */
	private static void invoke(Level level, Object obj, String message) {
	}

	private static void log(Level level, String tag, String message) {
	}
}
