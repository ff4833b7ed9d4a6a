/*
 * Holds one process-wide SillyManager; manager stays null until setContext, and each later call
 * replaces it with a new manager.
 */
package com.mibetia.shanlanec.sillyble;

import android.content.Context;

public class SingleonBle {
    private static SingleonBle ourInstance = new SingleonBle();

    private Context context = null;

    public SillyManager manager;


    public static SingleonBle getInstance() {
        return ourInstance;
    }

    private SingleonBle() {

    }

    public void setContext(Context c){
        context = c;
        manager = new SillyManager(context);
    }


}
