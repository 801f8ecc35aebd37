/*
 * A command-line echo demo over UDPWLink and wPacket. In server mode it loops on accept() and
 * gives each returned link its own thread, which reads one wPacket at a time and writes the same
 * bytes back, flushing after each. In client mode it connects, sends each word with communicate(),
 * prints each reply and always shuts the link down.
 */
import java.net.SocketTimeoutException;

import ru.pp.w5277c.wprot.wPacket;
import ru.pp.w5277c.wprot.links.RNetWLink;
import ru.pp.w5277c.wprot.links.UDPWLink;

/**
 * Example. "server PORT": accepts links and echoes each wPacket back.
 * "client HOST PORT WORD...": sends each word with communicate(), prints each reply, then closes.
 */
public class Echo {
	public static void main(String[] _args) throws Exception {
		if("server".equals(_args[0])) {
			UDPWLink server=new UDPWLink(Integer.parseInt(_args[1]),10000,null);
			System.out.println("listening on port "+_args[1]);
			while(true) {
				RNetWLink link=server.accept();
				System.out.println("accepted "+link.getRemote()+", link UID "+link.getUID());
				new Thread(()->{
					try {
						while(true) {
							try {
								// Any exception other than a read timeout leaves this loop, and
								// the link is then shut down once.
								new wPacket(link).write(link);
								link.flush();
							}
							catch(SocketTimeoutException ex) {} //The client is idle, wait on
						}
					}
					catch(Exception ex) {
						System.out.println("closed "+link.getRemote()+": "+ex);
					}
					link.shutdown();
				}).start();
			}
		}
		// This is reached only when the first argument is not "server", because the server loop
		// never returns.
		UDPWLink client=new UDPWLink(_args[1],Integer.parseInt(_args[2]),10000,null);
		try {
			client.connect(10000);
			System.out.println("connected, link UID "+client.getUID());
			for(int i=3;i<_args.length;i++) {
				System.out.println(new String(client.communicate(new wPacket(_args[i].getBytes())).getData()));
			}
		}
		finally {
			client.shutdown();
		}
	}
}
