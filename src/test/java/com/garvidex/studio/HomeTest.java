/*
 * Checks the home screen right after launch: its title and offline hint as the first two text
 * lines, eight buttons under the root, and an empty local list.
 */
package com.garvidex.studio;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.widget.Button;

import org.junit.Test;

public class HomeTest extends Harness {
    @Test public void launcherOpensHomeScreen() {
        String screen = screen();
        assertTrue(screen.startsWith("数字人 · 安卓采集与开播 0.2.8\n离线采集可直接使用；同步、转发需登录\n"));
        long buttons = views(main.root, new java.util.ArrayList<>()).stream().filter(view -> view instanceof Button).count();
        assertEquals(8, buttons);
        assertTrue(screen.contains("本机素材（0）"));
    }
}
