/*
 * Periodic timer task that walks MediaService's last-access map and removes the pointer for each
 * code left idle longer than five minutes.
 */
package com.cyridex.common.timer;

import com.cyridex.common.service.MediaService;

import java.util.Iterator;
import java.util.TimerTask;

/**
 * 关闭pointer
 *
 */
public class ClosePointer extends TimerTask {

	@Override
	public void run() {
		Iterator<String> ite = MediaService.lasttimes.keySet().iterator();

		while (ite.hasNext()) {
			String code = ite.next();
			// Idle time in milliseconds since the code's recorded last access; only values
			// strictly above 300000 trigger removal.
			long elapsed = System.currentTimeMillis() - MediaService.lasttimes.get(code);
			if (elapsed > 300000) { // 删除超过5分钟的资源
				MediaService.getInstance().removePointer(code);
			}
		}
	}
}
