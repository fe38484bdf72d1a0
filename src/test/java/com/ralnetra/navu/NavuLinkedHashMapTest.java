package com.ralnetra.navu;

import static org.junit.Assert.assertEquals;

import java.util.Arrays;
import java.util.ArrayList;

import org.junit.Test;

/**
 * The list entry cache keeps at most its maximum size, evicting the
 * eldest entries.
 */
public class NavuLinkedHashMapTest {

    @Test
    public void evictsEldestBeyondMaxSize() {
        NavuLinkedHashMap<String, Integer> m = new NavuLinkedHashMap<String, Integer>();
        for (int i = 0; i < 5; i++) {
            m.put("k" + i, i);
        }
        assertEquals(5, m.size());
        m.setMaxSize(3);
        assertEquals(Arrays.asList("k2", "k3", "k4"), new ArrayList<String>(m.keySet()));
        m.put("k5", 5);
        assertEquals(Arrays.asList("k3", "k4", "k5"), new ArrayList<String>(m.keySet()));
        m.setMaxSize(0);
        m.put("k6", 6);
        assertEquals(4, m.size());
    }
}
