/*
 * Declares FaqActivity, a class with no fields, methods or explicit supertype.
 */
package com.bridatix.asp.ui;

public class FaqActivity {
}
