// Stand-in for the script runtime, which no registry serves: the base of a module that script calls.
package com.taobao.weex.common;

public class WXModule {
}
