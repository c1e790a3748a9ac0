/*
 * Lets an object give out and take back its saved state as a Bundle.
 */
package com.dravarix.android.ui.base;

import android.os.Bundle;

public interface StateBundleProvider {
    Bundle  getStateBundle ();
    void    setStateBundle (Bundle state);
}
