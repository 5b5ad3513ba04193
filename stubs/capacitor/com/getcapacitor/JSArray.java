// Stand-in for the Capacitor bridge: a JSON array.
package com.getcapacitor;

import java.util.Collection;

import org.json.JSONArray;

public class JSArray extends JSONArray {
    public JSArray() {}

    public JSArray(Collection<?> values) { super(values); }
}
