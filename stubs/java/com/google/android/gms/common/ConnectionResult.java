// Stand-in for Google Play services common: the outcome of a failed connection; the app only names the type.
package com.google.android.gms.common;

public final class ConnectionResult {
    private ConnectionResult() {
    }
}
