package com.ralnetra.dp.services;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import com.ralnetra.StandInRule;
import com.ralnetra.conf.ConfEnumeration;
import com.ralnetra.conf.ConfException;
import com.ralnetra.dp.Dp;
import com.ralnetra.dp.DpCallbackException;
import com.ralnetra.dp.DpNanoServiceCallback;
import com.ralnetra.dp.annotations.NanoServiceCallback;
import com.ralnetra.dp.proto.NanoServiceCBType;
import com.ralnetra.maapi.Maapi;
import com.ralnetra.navu.NavuNode;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.Properties;

import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;

/**
 * The nano service vrouter-sp (components ncs:self and t:vrouter, whose
 * states the stand-in's schema declares): a create per registered state, in
 * plan order, each state reached; a failing create leaves its state not
 * reached and fails the commit; deleting the instance runs the deletes of the
 * reached states in reverse and removes the plan.
 */
public class NanoServiceTest {
    /**
     * Formats filled by Maapi's varargs: SVC takes the instance name, and STATUS takes it twice
     * (service key, then component name) followed by the state.
     */
    private static final String SVC = "/ncs:services/t:vrouter{%s}";
    private static final String STATUS = SVC + "/plan/component{t:vrouter %s}/state{%s}/status";

    @Rule
    public final StandInRule standIn = new StandInRule();
    private Maapi maapi;
    /** component type/name/state of each create, with the opaque "step" it got. */
    private final List<String> calls = Collections.synchronizedList(new ArrayList<String>());

    /** One state's create callback, as a user implements it. */
    private class StateCb implements DpNanoServiceCallback {
        private final String comp;
        private final String state;

        StateCb(String comp, String state) {
            this.comp = comp;
            this.state = state;
        }

        public String servicepoint() {
            return "vrouter-sp";
        }

        public String componentType() {
            return comp;
        }

        public String state() {
            return state;
        }

        /**
         * Asks for both create and delete; the annotated Ready method registers only a create, so
         * ncs:ready gets no delete call.
         */
        public int mask() {
            return M_CREATE | M_DELETE;
        }

        public Properties create(NanoServiceContext ctx, NavuNode service, NavuNode root,
                                 Properties opaque, Properties compProps) throws DpCallbackException {
            return step(ctx, service, opaque, compProps);
        }

        public Properties delete(NanoServiceContext ctx, NavuNode service, NavuNode root,
                                 Properties opaque, Properties compProps) {
            // Deletes are logged without a step number and hand the opaque back unchanged.
            calls.add("delete " + ctx.getComponentType() + "/" + compProps.getProperty("name") + "/" + ctx.getState());
            return opaque;
        }
    }

    /** The last state's create, through the annotation. */
    public class Ready {
        @NanoServiceCallback(servicePoint = "vrouter-sp", componentType = "t:vrouter",
                             state = "ncs:ready", callType = NanoServiceCBType.CREATE)
        public Properties ready(NanoServiceContext ctx, NavuNode service, NavuNode root,
                                Properties opaque, Properties compProps) throws DpCallbackException {
            return step(ctx, service, opaque, compProps);
        }
    }

    private Properties step(NanoServiceContext ctx, NavuNode service, Properties opaque,
                            Properties compProps) throws DpCallbackException {
        try {
            String vlan = service.leaf("vlan").valueAsString();
            // Only the t:vm-configured state fails, and only for vlan 999; t:vm-started, which
            // runs before it, still succeeds for the same instance.
            if (vlan.equals("999") && ctx.getState().equals("t:vm-configured")) {
                throw new DpCallbackException("cannot configure vlan 999");
            }
            if (ctx.getState().equals("t:vm-started")) {
                ctx.setReached(); // as the stand-in would on return; through the state node
            }
            // The first create (ncs:init) gets a null opaque, so it counts as 0 and returns
            // step=1; t:vm-started then gets 1 and returns 2, and so on up to 3 for ncs:ready.
            String n = opaque == null ? "0" : opaque.getProperty("step");
            calls.add(ctx.getComponentType() + "/" + compProps.getProperty("name") + "/" + ctx.getState()
                      + "/" + n);
            Properties p = new Properties();
            // A non-null opaque without a "step" property would make parseInt throw
            // NumberFormatException, which neither catch clause below handles.
            p.setProperty("step", String.valueOf(Integer.parseInt(n) + 1));
            return p;
        } catch (DpCallbackException e) {
            // Rethrown as is so the message given above reaches the commit error unwrapped; only
            // other ConfExceptions, such as from the leaf read, get wrapped.
            throw e;
        } catch (ConfException e) {
            throw new DpCallbackException(e);
        }
    }

    @Before
    public void start() throws Exception {
        maapi = standIn.maapi();
        Dp dp = new Dp("nano-daemon", standIn.socket());
        // One object per state for the first three states; the fourth, ncs:ready, comes from the
        // annotated Ready instance below.
        dp.registerNanoServiceCallback(new StateCb("ncs:self", "ncs:init"));
        dp.registerNanoServiceCallback(new StateCb("t:vrouter", "t:vm-started"));
        dp.registerNanoServiceCallback(new StateCb("t:vrouter", "t:vm-configured"));
        dp.registerAnnotatedCallbacks(new Ready());
        standIn.serve(dp);
    }

    private void commitInstance(String name, String vlan) throws Exception {
        int th = standIn.writeTrans();
        try {
            maapi.create(th, SVC, name);
            maapi.setElem(th, "r1", SVC + "/device", name);
            maapi.setElem(th, vlan, SVC + "/vlan", name);
            maapi.applyTrans(th, false);
        } finally {
            maapi.finishTrans(th);
        }
    }

    /** The status label of a state of the instance's t:vrouter component. */
    private String status(String name, String state) throws Exception {
        int rt = standIn.readTrans();
        try {
            // The enumeration ordinal indexes the label array: 0 not-reached, 1 reached, 2 failed;
            // any larger ordinal would throw ArrayIndexOutOfBoundsException.
            int ord = ((ConfEnumeration) maapi.getElem(rt, STATUS, name, name, state)).getOrdinalValue();
            return new String[] {"not-reached", "reached", "failed"}[ord];
        } finally {
            maapi.finishTrans(rt);
        }
    }

    @Test
    public void statesReachedInOrder() throws Exception {
        commitInstance("vr1", "10");
        // The ncs:self component's name property is "self", while the t:vrouter component is named
        // after the instance, vr1.
        assertEquals(Arrays.asList("ncs:self/self/ncs:init/0", "t:vrouter/vr1/t:vm-started/1",
                                   "t:vrouter/vr1/t:vm-configured/2", "t:vrouter/vr1/ncs:ready/3"), calls);
        for (String s : new String[] {"ncs:init", "t:vm-started", "t:vm-configured", "ncs:ready"}) {
            assertEquals(s, "reached", status("vr1", s));
        }
        calls.clear();
        int th = standIn.writeTrans();
        maapi.delete(th, SVC, "vr1");
        maapi.applyTrans(th, false);
        maapi.finishTrans(th);
        // Three deletes in reverse plan order, vm-configured first and init last; ncs:ready has
        // none because its callback registers no delete.
        assertEquals(Arrays.asList("delete t:vrouter/vr1/t:vm-configured", "delete t:vrouter/vr1/t:vm-started",
                                   "delete ncs:self/self/ncs:init"), calls);
        int rt = standIn.readTrans();
        // Deleting the instance also removes its plan component.
        assertFalse(maapi.exists(rt, SVC + "/plan/component{t:vrouter %s}", "vr1", "vr1"));
        maapi.finishTrans(rt);
    }

    @Test
    public void failingCreateLeavesStateNotReached() throws Exception {
        try {
            commitInstance("vr9", "999");
            fail("commit should fail");
        } catch (ConfException e) {
            assertTrue(e.getMessage(), e.getMessage().contains("cannot configure vlan 999"));
            // Besides the callback's own message, the commit error reports that a state was not
            // reached.
            assertTrue(e.getMessage(), e.getMessage().contains("not reached"));
        }
        // The state reached before the failing one keeps its status, and every state from the
        // failure on stays not-reached.
        assertEquals("reached", status("vr9", "t:vm-started"));
        assertEquals("not-reached", status("vr9", "t:vm-configured"));
        assertEquals("not-reached", status("vr9", "ncs:ready"));
    }
}
