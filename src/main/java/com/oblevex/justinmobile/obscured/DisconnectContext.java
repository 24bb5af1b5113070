package com.oblevex.justinmobile.obscured;

/** Context given to event callbacks (the disconnect handlers). */
public class DisconnectContext extends StateContext {
}
