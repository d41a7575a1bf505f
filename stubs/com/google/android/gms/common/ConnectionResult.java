// Stand-in for Google Play services' ConnectionResult as the LocationClient listeners receive it.
package com.google.android.gms.common;

public class ConnectionResult {
}
