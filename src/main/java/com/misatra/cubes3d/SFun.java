/*
 * Holds only a constructor that takes a Context and ignores it.
 */
package com.misatra.cubes3d;

import android.content.Context;

public class SFun {

    public SFun(Context context) {
    }
}
