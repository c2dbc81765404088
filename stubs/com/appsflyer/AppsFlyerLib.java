// Stand-in for the AppsFlyer SDK's entry class (com.appsflyer.AppsFlyerLib): only its presence is looked up.
package com.appsflyer;

public class AppsFlyerLib {
}
