package com.velrator.g1duart;

/**
 * 
 * 文字色変更用 リストアイテム定義
 *
 */
public class ColorAdapterItem {
	/* 表示用文字列 */
	String mStr;
	/* 表示用文字色 */
	int mTextColor;
}
