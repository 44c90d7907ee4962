/*
 * Names the four corners of a rectangle, plus None.
 */
package com.book.sys;

public enum Corner {LeftTop,RightTop,LeftBottom,RightBottom,None}
