/*
 * Declares an empty interface with no members.
 */
package com.bridatix.asp.ui;

public interface LoginInterface {

}
