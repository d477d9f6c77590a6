// Stand-in for the script runtime, which no registry serves: a script function that a module may
// answer more than once.
package com.taobao.weex.bridge;

public interface JSCallback {
    void invokeAndKeepAlive(Object data);
}
