package com.misatra.cubes3d;

import android.content.Context;

public class SFun {

    private Context myActivity;

    public SFun(Context context) {
        myActivity = context;
    }
}
