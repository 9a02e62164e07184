/*
 * Declares an empty class with no fields or methods.
 */
package com.android.shuttlevpn.free.proxy.gaming;

public class MasterFragment {
}
