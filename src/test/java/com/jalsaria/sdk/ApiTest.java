/*
 * Checks the API client against the test server. Cached answers are served after the server stops,
 * but only when the caller allows the cache. Errors from an unknown city and from an unreachable
 * host are reported. Filter choices compare equal by value alone.
 */
package com.jalsaria.sdk;

import android.app.Application;

import com.jalsaria.AppTestBase;
import com.jalsaria.network.api.ApiParams;
import com.jalsaria.sdk.data.ApiResult;
import com.jalsaria.sdk.data.FilterData;
import com.jalsaria.sdk.data.ItemList;
import com.jalsaria.sdk.network.SDKRawRequest;
import com.jalsaria.util.IOUtil;

import org.junit.Test;
import org.robolectric.RuntimeEnvironment;

import static org.junit.Assert.*;

public class ApiTest extends AppTestBase {

    private final Application app = RuntimeEnvironment.getApplication();

    @Test
    public void cachedAnswerIsReusedOnlyWhenAskedFor() {
        String url = Api.getRootItems(app, "beijing", true, 0, 0).getResult().getItems().get(0).getDataSourceUrl();
        int first = Api.getItemList(app, url, new ApiParams(), true, 0, 30, 0, 0).getResult().getItems().size();
        // With the server gone, the second fetch can only succeed from the cache filled by the
        // first.
        server.stop();
        assertEquals(first, Api.getItemList(app, url, new ApiParams(), true, 0, 30, 0, 0).getResult().getItems().size());
        // The same request with the cache flag off gets no answer and yields null.
        assertNull(Api.getItemList(app, url, new ApiParams(), false, 0, 30, 0, 0));
    }

    @Test
    public void serverErrorsAndUnreachableHostAreReported() {
        ApiResult<ItemList> unknown = Api.getRootItems(app, "atlantis", false, 0, 0);
        assertNotEquals(0, unknown.getError());
        assertFalse(unknown.getMessage().isEmpty());

        server.stop();
        // The port is closed after stop, so connecting fails and the command reports an error
        // rather than throwing.
        assertNotNull(SDKRawRequest.createCommand("http://localhost:" + server.getPort() + "/api/v2/App.config/",
                true, new ApiParams()).executeSyncWithError(app).error);
    }

    @Test
    public void selectDataIsEqualByValue() {
        FilterData.SelectData a = IOUtil.json2Obj("{\"value\":\"qibao\",\"label\":\"七宝\"}", FilterData.SelectData.class);
        // Same value with a different label, so equality and hashCode must ignore the label.
        FilterData.SelectData b = IOUtil.json2Obj("{\"value\":\"qibao\",\"label\":\"其他\"}", FilterData.SelectData.class);
        FilterData.SelectData c = IOUtil.json2Obj("{\"value\":\"meilong\",\"label\":\"七宝\"}", FilterData.SelectData.class);
        assertEquals(a, b);
        assertEquals(a.hashCode(), b.hashCode());
        assertNotEquals(a, c);
    }
}
