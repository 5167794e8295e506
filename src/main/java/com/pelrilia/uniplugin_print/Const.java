/*
 * Integer codes for print types, grouped as compile-time constants in the nested PrintType class.
 */
package com.pelrilia.uniplugin_print;

public class Const {

    public static class PrintType {
        // 打印类型
        public final static int printer = 0;    // 小票打印
        public final static int rfid = 1;       // 电子标签打印
        public final static int controller = 2; // 控制器
    }
}
