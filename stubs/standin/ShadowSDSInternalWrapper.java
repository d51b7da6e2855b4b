// Stand-in for the native half of SDSInternalWrapper (libmds): a Robolectric shadow handing its
// native methods to NativeMds.
package standin;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;

@Implements(className = "com.elnoro.mds.SDSInternalWrapper", isInAndroidSdk = false)
public class ShadowSDSInternalWrapper {

    @Implementation
    protected long createSDS2paths(String dataPath, String configPath, String tempPath) {
        return NativeMds.get().create(dataPath, configPath, tempPath);
    }

    @Implementation
    protected int sdsPost(String uri, String content) {
        return NativeMds.get().request(NativeMds.POST, uri, content);
    }

    @Implementation
    protected int sdsGet(String uri, String content) {
        return NativeMds.get().request(NativeMds.GET, uri, content);
    }

    @Implementation
    protected int sdsPut(String uri, String content) {
        return NativeMds.get().request(NativeMds.PUT, uri, content);
    }

    @Implementation
    protected int sdsDel(String uri, String content) {
        return NativeMds.get().request(NativeMds.DEL, uri, content);
    }

    @Implementation
    protected int sdsRegisterMdsResource(String uri, String content) {
        return NativeMds.get().register(false, uri, content);
    }

    @Implementation
    protected int sdsRegisterWbResource(String uri, String content) {
        return NativeMds.get().register(true, uri, content);
    }

    @Implementation
    protected void sdsSetDelegate(Object delegateObject) {
        NativeMds.get().setDelegate(delegateObject);
    }
}
