/*
 * Signal type with no fields; only its class carries meaning.
 */
package com.valsadex.javascript.session;

import com.valsadex.javascript.RuntimeTypeTag;

@RuntimeTypeTag
public class StartedNotification {
}
