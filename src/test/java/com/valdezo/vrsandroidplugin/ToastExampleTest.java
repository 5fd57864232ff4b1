/*
 * Checks that ToastExample, once given the application as its context through setContext, shows
 * the passed text as the latest toast with Toast.LENGTH_SHORT, both read back through
 * Robolectric's ShadowToast.
 */
package com.valdezo.vrsandroidplugin;

import static org.junit.Assert.assertEquals;

import android.widget.Toast;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class ToastExampleTest {

    @Test
    public void showsItsMessageAsAShortToast() {
        ToastExample toast = new ToastExample();
        toast.setContext(RuntimeEnvironment.getApplication());
        toast.showMessage("Hello");
        assertEquals("Hello", ShadowToast.getTextOfLatestToast());
        assertEquals(Toast.LENGTH_SHORT, ShadowToast.getLatestToast().getDuration());
    }
}
