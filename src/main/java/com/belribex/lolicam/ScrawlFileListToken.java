package com.belribex.lolicam;

import com.belribex.lolicam.brush.entity.ScrawlFile;
import com.google.gson.reflect.TypeToken;

import java.lang.reflect.Type;
import java.util.List;

/**
 * Gson type of the brush list in assets/scrawl/scrawlFile.wf.
 */
public class ScrawlFileListToken extends TypeToken<List<ScrawlFile>> {
    public final Type type = getType();
}
