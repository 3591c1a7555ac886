// Stand-in for the SDK's NFAttributes: the module only passes an array of them along.
package com.pelnenor.biometrics;

public class NFAttributes {
}
