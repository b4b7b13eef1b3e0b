/*
 * An empty class marked with RuntimeTypeTag, with no fields or methods of its own.
 */
package com.valsadex.javascript.session;

import com.valsadex.javascript.RuntimeTypeTag;

@RuntimeTypeTag
public class BusyNotification {
}
