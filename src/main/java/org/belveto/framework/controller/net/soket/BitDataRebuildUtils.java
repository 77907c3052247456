package org.belveto.framework.controller.net.soket;

import java.io.ByteArrayOutputStream;
import java.io.DataOutputStream;
import java.io.IOException;

import org.belveto.framework.model.httpMode.SocketRequest;

/**
 * @description 把一组Socket请求拼成发送的字节流
 */
public class BitDataRebuildUtils {

	private BitDataRebuildUtils() {
	}

	/**
	 * Each request becomes: protocol id (int), pip index (int), body length (int), body; all
	 * big-endian. Returns null when there is nothing to send.
	 */
	public static byte[] rebuild(SocketRequest[] reqs) {
		if (reqs == null || reqs.length == 0) {
			return null;
		}
		ByteArrayOutputStream bo = new ByteArrayOutputStream();
		DataOutputStream out = new DataOutputStream(bo);
		try {
			for (SocketRequest req : reqs) {
				if (req == null) {
					continue;
				}
				byte[] body = req.getByteData();
				if (body == null) {
					body = new byte[0];
				}
				out.writeInt(req.getProtocolId());
				out.writeInt(req.getPipIndex());
				out.writeInt(body.length);
				out.write(body);
			}
			out.flush();
		} catch (IOException e) {
			return null;
		}
		return bo.size() == 0 ? null : bo.toByteArray();
	}

}
