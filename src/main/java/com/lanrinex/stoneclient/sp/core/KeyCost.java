/*
 * Singleton lookup table of gamepad key codes, with each code mapped to itself. The private
 * constructor fills the map the first time getInstance is called, and getKey reads from it
 * afterwards. KEY_DIRECTION and KEY_UP share the value 9006, so the map holds 14 entries rather
 * than 15.
 */
package com.lanrinex.stoneclient.sp.core;

import java.util.HashMap;

//键盘键值映射
public class KeyCost {
    public static final int KEY_DIRECTION = 9006 ; //方向盘
    public static final int KEY_UP = 9006;
    public static final int KEY_DOWN = 9007;
    public static final int KEY_LEFT = 9008;
    public static final int KEY_RIGHT = 9009;
    public static final int KEY_A = 9010;
    public static final int KEY_B = 9011;
    public static final int KEY_X = 9012;
    public static final int KEY_Y = 9013;
    public static final int KEY_L1 = 9014;
    public static final int KEY_L2 = 9015;
    public static final int KEY_R1 = 9016;
    public static final int KEY_R2 = 9017;
    public static final int KEY_SELECT = 9023;
    public static final int KEY_START = 9024;
     
    private static KeyCost instance;
    private HashMap<Integer, Integer> keyMap = new HashMap<Integer, Integer>();
    
    private KeyCost(){
    	keyMap.put(KEY_DIRECTION, KEY_DIRECTION);
    	// This put has the same key and value as the KEY_DIRECTION entry above, so the map is
    	// unchanged.
    	keyMap.put(KEY_UP, KEY_UP);
    	keyMap.put(KEY_DOWN, KEY_DOWN);
    	keyMap.put(KEY_LEFT, KEY_LEFT);
    	keyMap.put(KEY_RIGHT, KEY_RIGHT);
    	keyMap.put(KEY_A, KEY_A);
    	keyMap.put(KEY_B, KEY_B);
    	keyMap.put(KEY_X, KEY_X);
    	keyMap.put(KEY_Y, KEY_Y);
    	keyMap.put(KEY_L1, KEY_L1);
    	keyMap.put(KEY_L2, KEY_L2);
    	keyMap.put(KEY_R1, KEY_R1);
    	keyMap.put(KEY_R2, KEY_R2);
    	
    	keyMap.put(KEY_SELECT, KEY_SELECT);
    	keyMap.put(KEY_START, KEY_START);	
    }
     
    public static KeyCost getInstance(){
        if(instance == null){
            instance = new KeyCost();
        }
        return instance;
    }
     
    /**
     * For example, getKey(9010) returns 9010. A code with no entry, such as 9018, makes get return
     * null, and unboxing that null throws NullPointerException.
     */
    public int getKey(int key){
        return keyMap.get(key);
    }
}
