/*
 * Declares a subclass of BaseRes that adds no members of its own.
 */
package com.bravovo.bmsbtlib.bt;

import com.bravovo.bmsbtlib.btRes.BaseRes;

public class ConfigRes extends BaseRes {}
