/*
 * Extends the service context with calls for one component in one state: marking the state
 * reached, not reached or failed, and reading the component's type and name, the state's name, its
 * node and the component properties.
 */
package com.ralnetra.dp.services;

import com.ralnetra.conf.ConfException;
import com.ralnetra.dp.DpCallbackException;
import com.ralnetra.navu.NavuNode;

import java.util.Properties;

public interface NanoServiceContext extends ServiceContext {
    public void setReached() throws DpCallbackException;
    public void setNotReached() throws DpCallbackException;
    public void setFailed() throws DpCallbackException;
    public String getComponentType();
    public String getComponentName();
    public NavuNode getStateNode() throws ConfException;
    public String getState();
    public Properties decodeComponentProperties();
}
