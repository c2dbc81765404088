// Stand-in for the Singular SDK's entry class (net.singular.sdk.Singular): only its presence is looked up.
package net.singular.sdk;

public class Singular {
}
