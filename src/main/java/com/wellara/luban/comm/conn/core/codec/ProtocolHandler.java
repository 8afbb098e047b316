package com.wellara.luban.comm.conn.core.codec;

/*标记接口，由处理InkeProtocol的netty handler实现*/
public interface ProtocolHandler {
}
