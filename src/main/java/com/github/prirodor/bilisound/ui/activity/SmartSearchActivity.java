/*
 * Declares an empty activity class with no fields or methods.
 */
package com.github.prirodor.bilisound.ui.activity;

public class SmartSearchActivity {
}
