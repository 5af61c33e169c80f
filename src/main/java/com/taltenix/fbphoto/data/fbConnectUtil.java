/*
 * Declares an empty class with no members or behaviour.
 */
package com.taltenix.fbphoto.data;

public class fbConnectUtil {
}
