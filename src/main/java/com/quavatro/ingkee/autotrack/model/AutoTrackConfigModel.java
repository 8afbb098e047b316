package com.quavatro.ingkee.autotrack.model;

import com.wellara.core.network.model.BaseModel;

import java.util.List;

/**
 * Upload filter from the config URL: each entry is a regex that a page name or xpath must match
 * whole.
 */
public class AutoTrackConfigModel extends BaseModel {
    /**
     * Matched whole, so "Main.*" passes "MainActivity" but not "xMainActivity".
     */
    public List<String> upload_event;
}
