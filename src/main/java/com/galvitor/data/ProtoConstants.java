package com.galvitor.data;

import io.grpc.Metadata;

public final class ProtoConstants {
	
	/**
	 * Constants only, so no instances are created.
	 */
	private ProtoConstants() {}
	
	public static final int MAPR_DAG_GRPC_PORT_DEFAULT=5678;
	
	
	// request header carrying the client's credentials

	public static final Metadata.Key<java.lang.String> REQ_HEADER_AUTH =
		Metadata.Key.of("authorization", Metadata.ASCII_STRING_MARSHALLER);
	
	/**
	 * Response header carrying the issued token; as an ASCII-marshalled gRPC key, its name must
	 * not end in "-bin".
	 */
	public static final Metadata.Key<java.lang.String> RSP_HEADER_JWT_TOKEN =
			Metadata.Key.of("bearer-token", Metadata.ASCII_STRING_MARSHALLER);
	
	public static final String AUTH_SCHEME_BASIC = "basic";
	public static final String AUTH_SCHEME_JWT = "bearer";
	
	/**
	 * Reason code telling the client that its token has expired.
	 */
	public static final String STATUS_TOKEN_EXPIRED = "STATUS_TOKEN_EXPIRED";


}
