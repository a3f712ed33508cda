/*
 * Lists the outcomes of sending a command to the compiler server, and pairs each outcome with a
 * process exit code and a short description. Every constant overrides both abstract methods.
 * RUNNING is the only one that exits with 0, and the others use distinct codes 101 through 107, so
 * a caller can tell them apart from the exit status alone. fromProtobuf turns the kind in a server
 * reply into one of these values.
 */
package com.dalbelix.compiler.server;

import com.dalbelix.compiler.ProtoBuf;

public enum ServerStatus {
	RUNNING {
		@Override
		public int exitCode() { return 0; }
		@Override
		public String statusDescription() { return "lb-compiler-server is running"; }
	},
	/**
	 * This exits with a nonzero code even when it reports a successful shutdown, so a script
	 * cannot treat any nonzero code as a failure.
	 */
	SHUTDOWN {
		@Override
		public int exitCode() { return 101; }
		@Override
		public String statusDescription() { return "lb-compiler-server is shutdown"; }
	},
	TIMEOUT {
		@Override
		public int exitCode() { return 102; }
		@Override
		public String statusDescription() { return "timeout communicating with lb-compiler-server"; }
	},
	UNKNOWN_HOST {
		@Override
		public int exitCode() { return 103; }
		@Override
		public String statusDescription() { return "unknown host"; }
	},
	INVALID_PROTO {
		@Override
		public int exitCode() { return 104; }
		@Override
		public String statusDescription() { return "invalid protobuf in communication with lb-compiler-server"; }
	},
	IOERROR {
		@Override
		public int exitCode() { return 105; }
		@Override
		public String statusDescription() { return "IO exception communicating with lb-compiler-server. It is most likely not running"; }
	},
	NO_RESPONSE {
		@Override
		public int exitCode() { return 106; }
		@Override
		public String statusDescription() { return "no response from the lb-compiler-server"; }
	},
	CONNECTION_REFUSED {
		@Override
		public int exitCode() {return 107;}
		@Override
		public String statusDescription() {return "lb-compiler-server: connection refused (most likely server is not running)"; }
	};
	
	public abstract int exitCode();
	
	public abstract String statusDescription();

	/**
	 * Only RUNNING and SHUTDOWN_OK have a mapping. Any other reply kind is reported as
	 * INVALID_PROTO rather than throwing.
	 */
	public static ServerStatus fromProtobuf(ProtoBuf.ServerCmdResult.Kind cmdResultKind) {
		if (cmdResultKind == ProtoBuf.ServerCmdResult.Kind.RUNNING)
			return RUNNING;
		else if (cmdResultKind == ProtoBuf.ServerCmdResult.Kind.SHUTDOWN_OK)
			return SHUTDOWN;
		else
			return INVALID_PROTO;		
	}
	
	
}
