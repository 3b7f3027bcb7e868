/*
 * Process-wide Observable singleton that broadcasts an Integer key or a Bundle to every registered
 * observer.
 */
package com.welvilin.iknowdoctor.manager;

import android.os.Bundle;

import java.util.Observable;

public class ObserverManager extends Observable {
    private static ObserverManager instance = new ObserverManager();

    private ObserverManager() {
    }

    public static ObserverManager getInstance() {
        return instance;
    }

    public void updateUI(final int key) {
        notify(Integer.valueOf(key));
    }

    public void updateUI(final Bundle bundle) {

        notify(bundle);
    }

    private void notify(Object ob) {
        // notifyObservers does nothing unless the changed flag is set first.
        setChanged();
        notifyObservers(ob);
    }
}
