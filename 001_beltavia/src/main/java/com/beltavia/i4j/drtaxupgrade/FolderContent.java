/*
 * Maps the integer codes 0 to 3 to the kinds of folder an upgrade handles; fromInt turns any other
 * code into NotSupported.
 */
package com.beltavia.i4j.drtaxupgrade;

public enum FolderContent {
	NotSupported(0), Standalone(1), Server(2), ClientPart(3);

	private final int val;

	FolderContent(int ord) {
		val = ord;
	}

	public int getVal() {
		return val;
	}

	public static FolderContent fromInt(int ord) {
		switch (ord) {
		case 0:
			return NotSupported;
		case 1:
			return Standalone;
		case 2:
			return Server;
		case 3:
			return ClientPart;
		default:
			return NotSupported;
		}
	}
}
