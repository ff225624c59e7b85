/*
 * Checks that destroy throws ResourceException yet still closes the task engine when every task
 * the engine performs returns an error result.
 */
package com.fenrenix.bis.impl;

import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import javax.resource.ResourceException;

import org.junit.jupiter.api.Test;

class ManagedConnectionTest {

    @Test
    void destroyClosesTheEngineWhenTheServerRefusesTheCloseTask() {
        // A one-element array lets the anonymous engine record the close call, because a captured
        // local must be effectively final.
        boolean[] closed = {false};
        BISTaskEngine refusing = new BISTaskEngine() {
            public void close() {
                closed[0] = true;
            }

            public BISTaskResult performTask(BISTask task) {
                BISTaskResult result = new BISTaskResult(task);
                result.setError(7, "refused");
                return result;
            }
        };
        BISManagedConnectionImpl managed = new BISManagedConnectionImpl(new BISManagedConnectionFactoryImpl(), refusing);
        assertThrows(ResourceException.class, managed::destroy);
        assertTrue(closed[0]);
    }
}
