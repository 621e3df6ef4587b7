/*
 * Sends one packet to a host and port over TCP, wrapped by PacketWrapper, then unwraps the reply
 * and passes it to a Config instance. The constructor picks one of three paths for run:
 * provisioning, a hard-coded single attempt, or a direct balance loop. Provisioning retries with
 * an alternating wrap flag and can hand the packet to a DNS, saved-host or proxy-list fallback.
 * Tasks share the static activeProxies set and flags held by Config and FallbackHandler. Call
 * setMode before run, because run reads the mode on every send and receive.
 */
package app.proxy;

import android.os.Message;
import android.util.Log;

import app.util.logging.Log2;

import com.pritelor.TpSmart.MainActivity;
import com.pritelor.TpSmart.ProvisioningWorker;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.Socket;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashSet;
import java.util.Set;

import org.apache.commons.codec.binary.Base64;

public class HttpTunnelTask implements Runnable{

	byte[] packet;
	String host;
	int port;
	byte response[];
	Socket socket;
	OutputStream outputStream;
	InputStream inputStream;
	int timeout;
	/**
	 * Gets every unwrapped (and, in mode 1, Base64-decoded) reply through deliverResponse or
	 * deliverResponseSimple.
	 */
	Config responseHandler;
	ConnectionMode connectionMode;
	FallbackMode proxyKind;
	/**
	 * Set only when connectionMode is not PROV. It routes run into the timed balance loop and the
	 * closing cleanup at its end.
	 */
	boolean direct = false;	
	/**
	 * With PROV and a kind outside the listed set, both this and direct stay false, so run takes
	 * the single hard-coded attempt.
	 */
	boolean provisioning = false;
	/**
	 * 1 makes each path Base64-encode before wrapping and decode after unwrapping; the value is
	 * also passed to wrap and readPacket.
	 */
	private int mode = 0;
	/**
	 * Used only by the balance loop, which measures one exchange's round trip to shorten the next
	 * wait.
	 */
	long lastSendTime, lastReceiveTime;
	PacketWrapper packetWrapper;
	
	/**
	 * Static and shared by all tasks, keyed by host. A PROV_PROXY_EX task whose host is already
	 * present posts message 14 and stops; any success clears the whole set.
	 */
	static Set<String> activeProxies = Collections.synchronizedSet(new HashSet<String>());

	public HttpTunnelTask(byte[] packet, String host, int port,
			ConnectionMode connectionMode,
			FallbackMode proxyKind) {

		this.host = host;
		this.port = port;
		// Milliseconds. Used both as the connect limit and as the read timeout on each socket.
		this.timeout = 10000;
		// Copied so that later changes to the caller's array do not alter what this task sends;
		// encryptPacket may replace the copy.
		this.packet = packet.clone();
		this.response = new byte[4096];
		this.responseHandler = new Config();
		this.connectionMode = connectionMode;
		this.proxyKind= proxyKind;
		this.packetWrapper = new PacketWrapper();
		
		
		if(connectionMode== ConnectionMode.PROV){
			
			if(proxyKind== FallbackMode.PROV_PROXY_EX || 
					proxyKind == FallbackMode.GOOGLE_DNS_EX || 
					proxyKind == FallbackMode.NEW_DOMAIN_EX || 
					proxyKind == FallbackMode.SAVED_DNS_EX || 
					proxyKind== FallbackMode.NONE || proxyKind== FallbackMode.FREE_LIST){
				
				provisioning = true;
				//direct is already made false by default
			}
			
		}else{
			
			this.direct = true;
		}
		
	}

	/**
	 * Prints two hex digits and a space per byte, starting a new line before every 20th byte, so
	 * 25 bytes give two lines of 20 and 5. Any exception, such as a length past the end of buf,
	 * returns the fixed message instead.
	 */
	public static String toHexDump(byte[] buf, int length) {
		
		try{
			
			StringBuilder sb = new StringBuilder();
			for (int i = 0; i < length; ++i) {
				
				if ((i % 20) == 0) {
					sb.append("\n");
				}
				sb.append(String.format("%02x ", buf[i] & 0xFF));
			}
			return sb.toString();
			
		}catch(Exception e){
			
			return "failed to print hexdump";
		}
	}
	
	/**
	 * Rebuilds packet from the shared UsageTracker.lastPacket rather than this task's own bytes.
	 * It reads a length at offset 2 and encrypts the copy in place. The packet is then cut to the
	 * returned length; a result of zero or less only adds a log line. The failure handlers call
	 * this before passing packet to a FallbackHandler retry.
	 */
	public void encryptPacket(){
		
		Log2.info("Error 1");
		byte[] cPacket = UsageTracker.lastPacket;
		byte[] myPacket = Arrays.copyOfRange(cPacket, 0, cPacket.length);
		Log2.info("New Packet  "+myPacket[0]+" "+ myPacket[1]);
		LengthReader reader = new LengthReader();
		int packetLength= reader.readLength(myPacket, 2);
		int newPacketLength= Encryptor.encrypt(myPacket, packetLength);
		
		if(newPacketLength <= 0)
			Log2.info("Encryption failed because of insufficient memory");
		this.packet = Arrays.copyOfRange(myPacket, 0, newPacketLength);
	}
	public void setMode(int mode){
		this.mode=mode;
	}
	public int getMode(){
		return this.mode;
	}


	@Override
	public void run() {
		
		
		// Once Config.stopRequested is set, only BALANCE tasks still run.
		if(connectionMode != ConnectionMode.BALANCE && Config.stopRequested) {
			
			return;
		}
		
		if (provisioning) {

			boolean flag = false;
			InetAddress result;
			// The stored retry count sets the attempt budget at twice the count, clamped to 1..4
			// attempts by the steps below. For example, 0 becomes 1 and gives 2 attempts, while 3
			// gives 6, capped to 4.
			int hits= MainActivity.appPrefs.getInt(MainActivity.retryCountKey, 0);
			if(hits==0)
			{
				hits=1;//at least 1 hit!
			}
			int i = hits*2;
			if(proxyKind== FallbackMode.PROV_PROXY_EX)
			{
				if(!activeProxies.add(host))
				{
					//this proxy address is already queued !
					Message m= Message.obtain(MainActivity.mainHandler, 14);
					m.sendToTarget();
					return;
				}
			}
			Log2.info("[PROV-PROXY]-HTTP :: ["+this.host+" : "+this.port+"]");
			if(i>4)
				i=4;
			int j = 1;
			// j moves forward only in the catch block; a completed exchange breaks out. Odd
			// attempts wrap with flag false and even ones with flag true, so two attempts try
			// false and then true.
			while (j <= i) {
				if (j % 2 == 1)
					flag = false;
				else
					flag = true;

				try {

					socket = new Socket();
					if(proxyKind== FallbackMode.PROV_PROXY_EX)
					{
						Log2.info("[TIMER-HTTP] : Provisioning Proxy");
						
						// A keeper thread gets the socket and this task before connect is called.
						// Only PROV_PROXY_EX starts one on this path.
						SocketKeeper keeper= new SocketKeeper(socket, this, 4);
				    	(new Thread(keeper)).start();
					}
					
					result = InetAddress.getByName(host);
					socket.connect(new InetSocketAddress(result, port),timeout);
					socket.setSoTimeout(timeout);
					outputStream = socket.getOutputStream();
					inputStream = socket.getInputStream();

					byte[] toSend = null;
					// Mode 1 encodes with Base64 before wrapping; the reply is decoded with Base64 after
					// unwrapping, in the reverse order.
					if (getMode() == 1) {

						Base64 encoder = new Base64();
						byte[] temp = encoder.encode(this.packet);
						Log2.info("Encoded Http Packet Length: "+ temp.length);
						toSend = this.packetWrapper.wrap(temp, temp.length,
								getMode(), flag);
					} else {

						toSend = this.packetWrapper.wrap(this.packet,
								this.packet.length, getMode(), flag);
					}

					Log2.info("length of http wrapper: " + toSend.length);
					
					outputStream.write(toSend, 0, toSend.length);
					outputStream.flush();
					Log2.info("Http msg sent to server successfull");

					byte[] rcvMsg = null;
					rcvMsg = packetWrapper.readPacket(inputStream, 1, getMode());
					
					// An empty reply closes the socket; for PROV_PROXY_EX it also posts message 14
					// and ends the task without trying again.
					if(rcvMsg == null || rcvMsg.length == 0) {

						Log2.info("Http msg -> no rcvMsg rcvd");
						if(socket != null){
							try {
								
								socket.close();
							} catch (IOException e) {
								
								Log2.error("ng : Socket closing"+ Log.getStackTraceString(e));
							}
						}
							if(proxyKind== FallbackMode.PROV_PROXY_EX )
							{
								Message m= Message.obtain(MainActivity.mainHandler, 14);
								m.sendToTarget();
								return;
							}
					}
					response = this.packetWrapper.unwrap(rcvMsg);

					if (this.mode == 1) {

						Base64 decoder = new Base64();
						response = decoder.decode(response);
					}

					// A stop request that arrives during the exchange suppresses delivery, but the
					// socket is still closed below.
					if(!Config.stopRequested){
						
						Log2.info("Http once success 2");
						//Returning the result via handler
						FallbackHandler.offline= false;
						responseHandler.deliverResponse(response,response.length, true);
					}
					
					if(socket != null){
						try {
							
							socket.close();
						} catch (IOException e) {
							
							Log2.error("ng : Socket closing"+ Log.getStackTraceString(e));
						}
					}

				} catch (Exception ex) {

					Log2.error("ng : Provisioning init exception:"+ Log.getStackTraceString(ex));
					
					if(socket!= null)
					
						try {
							
							socket.close();
						} catch (IOException e) {
							
							// ignored
							}
						
					// After the failed attempt is counted, j above i ends the loop. For
					// PROV_PROXY_EX, message 14 is posted first; continue then re-tests the loop
					// condition, which fails.
					j++;
					if(j > i && proxyKind== FallbackMode.PROV_PROXY_EX){
						Message m= Message.obtain(MainActivity.mainHandler, 14);
						m.sendToTarget();
						continue;
					}
					// The DNS, new-domain, saved-host and free-list kinds hand the packet off
					// after two failed attempts. With a budget of 4 attempts, the second failure
					// makes j 3, so the rest are skipped.
					if(proxyKind== FallbackMode.GOOGLE_DNS_EX && j >2){
						
						DnsFallback.sendViaGoogleDns(packet, host);
						break;
					}else if(proxyKind== FallbackMode.NEW_DOMAIN_EX && j >2){
						
						DnsFallback.sendViaNewDomain(packet, host);
						break;
					}else if(proxyKind== FallbackMode.SAVED_DNS_EX && j >2){
						
						ProvisioningWorker.sendProvisioningToHost(packet, host);
						break;
					}else if(proxyKind== FallbackMode.FREE_LIST && j >2){
						
						ProvisioningWorker.tryNextSipProxy(packet);
						break;
					}
					continue;
				}
				try{

						if(!activeProxies.isEmpty()){

							// Removing the set from itself empties it, so every queued proxy host
							// can be tried again.
							activeProxies.removeAll(activeProxies);
						}

				}catch(Exception ex){

					// ignored
				}
				break;
			}

			if(i == 0 && proxyKind== FallbackMode.PROV_PROXY_EX) {
				
				Message m = Message.obtain(MainActivity.mainHandler, 14);
				m.sendToTarget();
			}
			return;
			
		}
		else{
		
				Log2.info("Inside dum http");
				// Marks the handler offline when no current socket exists; a successful reply
				// below sets it back to online.
				if(FallbackHandler.currentSocket == null)
					FallbackHandler.offline= true;
					
					try{

							if(!activeProxies.isEmpty()){

								activeProxies.removeAll(activeProxies);
							}

					}catch(Exception ex){

						// ignored
					}
					

					long roundTrip= 0;
					long delay= 0;
					// Up to three passes. The hard-coded path breaks after its first success,
					// while the direct path sends once per pass.
					for(int i= 0; i < 3; i++){
						
					try{
						
							// Seconds to wait before each balance send, indexed by the pass
							// number.
							int timeArray[] = {2,3,5};
								
							if(!direct){
								
								socket = new Socket();
								
								Log2.info("[TIMER-HTTP] : HardCoded");
								
								SocketKeeper keeper= new SocketKeeper(socket, this, 4);
								(new Thread(keeper)).start();
								
								InetAddress result = InetAddress.getByName(host);
								socket.connect(new InetSocketAddress(result, port),timeout);
								socket.setSoTimeout(timeout);
								outputStream = socket.getOutputStream();
								inputStream = socket.getInputStream();
								// Cleared before wrapping; the wrapper is given flag true on this
								// path.
								packetWrapper.encoded = false;
								byte[] toSend = null;
								if(mode == 1){
									
									Base64 encoder = new Base64();
									byte[] temp = encoder.encode(packet);
									Log2.info("Encoded Http Packet Length: "+temp.length);
									toSend= packetWrapper.wrap(temp, temp.length, getMode(), true);
								}else{
							
									toSend= packetWrapper.wrap(packet, packet.length, getMode(), true);
								}
								
								Log2.info("length of http wrapper: "+toSend.length);
								outputStream.write(toSend, 0, toSend.length);
								outputStream.flush();
								Log2.info("Http msg sent to server successfull");
								
								byte rcvMsgRaw[]= null;
								
								rcvMsgRaw= packetWrapper.readPacket(inputStream, 0, getMode());
							
			           			 if(rcvMsgRaw == null || rcvMsgRaw.length == 0) {
			           				
			           				Log2.info("Http msg -> no rcvMsg rcvd");
			           				
			           			 }
			           			 
			           			response = packetWrapper.unwrap(rcvMsgRaw);
			           			 if(mode == 1){
									
									 Base64 decoder = new Base64();
									 response = decoder.decode(response);
								 }
			           			FallbackHandler.offline= false;
			           			if(!Config.stopRequested){
									Log2.info("Http once success");
									// In alternate packet mode, the handler's encoding is set to
									// the wrapper's normal mode before delivery.
									if(MainActivity.altPacketMode)
										this.responseHandler.encoding= packetWrapper.modes.normal;
									responseHandler.deliverResponse(response,response.length, false);
								}
			           			
			           			if(socket != null)
									try {
										socket.close();
									} catch (IOException e) {
									Log2.error("ng : Socket closing"+ Log.getStackTraceString(e));
									}
								
			           			break;
			           			
							}else{
				           			 
								// Set on every balance pass and reset to 0 by the cleanup after
								// the loop.
								FallbackHandler.balanceState= 1;
				           		//sending via balance
					        	// wait 2s, 3s, then 5s, less the last round trip
					        	delay= timeArray[i]*1000L-roundTrip;
					        	
				          		Thread.sleep(Math.max(0, delay));
				          		
				          		if(Config.balanceStopped)
				          			break;
				          		
				          		Log2.info("[TIMER-HTTP] : Balance");
				          		
				          		// This constructor connects at once, without the connect limit
				          		// used on the other paths; only the read timeout is applied
				          		// afterwards.
				          		socket = new Socket(this.host, this.port);
				          		SocketKeeper keeper= new SocketKeeper(this.socket, this, 4);
								(new Thread(keeper)).start();
				          		socket.setSoTimeout(this.timeout);
			          			outputStream= socket.getOutputStream();
			          			inputStream= socket.getInputStream();
			          			lastSendTime = System.currentTimeMillis();
								
			          			byte[] toSend = null;
			          			
			          			// With neither directSend nor rawMode set, the packet is wrapped
			          			// as is with flag true and read with argument 0. Otherwise mode 1
			          			// Base64 applies, wrap gets flag false and readPacket gets
			          			// argument 1.
			          			if(!Config.directSend && !Config.rawMode){
			          				
			          				packetWrapper.encoded= false;
			          				
			          				toSend= packetWrapper.wrap(this.packet, this.packet.length, getMode(), true);
			          			}else{
			          			
			          				if(mode == 1){
										
										Base64 encoder = new Base64();
										byte[] temp = encoder.encode(packet);
										Log2.info("Encoded Http Packet Length: "+temp.length);
										toSend= packetWrapper.wrap(temp, temp.length, getMode(), false);
									}else{
								
										toSend= packetWrapper.wrap(packet, packet.length, getMode(), false);
									}
			          			}
	             				 
			          			Log2.info("length of http wrapper: "+toSend.length);
			          			Log2.info("Balance HTTP Packet : "+toHexDump(toSend, toSend.length));
	             				outputStream.write(toSend, 0, toSend.length);
	             				outputStream.flush();
	             				
	             				Log2.info("Http msg sent to server successfull");
	
	             				byte rcvMsgRaw[]= null;
	             				if(!Config.directSend && !Config.rawMode){
	             					rcvMsgRaw= packetWrapper.readPacket(inputStream, 0, getMode());
	             				}else{
	             					rcvMsgRaw= packetWrapper.readPacket(inputStream, 1, getMode());
	             				}
	             				
			           			 if(rcvMsgRaw == null || rcvMsgRaw.length == 0) {
			           				
			           				Log2.info("Http msg -> no rcvMsg rcvd");
			           				
			           			 }
			           			 
			           			if(!Config.directSend && !Config.rawMode){
			           				
			           				response = packetWrapper.unwrap(rcvMsgRaw);
			           				Log2.info("Outside Balance proxy HTTP."+ response.length);
			           				responseHandler.deliverResponseSimple(response, response.length);
			           			}else{
			           				
			           				response = packetWrapper.unwrap(rcvMsgRaw);
			           				
			           				if(mode == 1){
										
										 Base64 decoder = new Base64();
										 response = decoder.decode(response);
									}
			           				
			           				// Raw mode delivers the decoded reply as it is. Direct-send
			           				// mode first runs it through PacketDecryptor and delivers the
			           				// decrypted bytes.
			           				if(Config.rawMode){
			           					
			           					responseHandler.deliverResponseSimple(response, response.length);
			           				}else{
			           					
			           					byte[] decrypted = PacketDecryptor.decrypt(response, response.length);
				           				Log2.info("Inside Balance proxy HTTP."+ decrypted.length);
				           				responseHandler.deliverResponseSimple(decrypted, decrypted.length);
			           				}
			           			}
			           				
			           			
			           			Log2.info("Index= " +i);
			           			
			           			lastReceiveTime = System.currentTimeMillis();
			           			
				          		roundTrip = lastReceiveTime - lastSendTime;
				          		
				          		// A reset request zeroes the round trip and sets i to 0. The
				          		// loop's increment then makes it 1, so the next wait is 3 s, and
				          		// the flag is cleared.
				          		if(FallbackHandler.balanceReset == 1){
				          			roundTrip= 0;
				          			i= 0;
				          			FallbackHandler.balanceReset = 0;
				          			
				          		}
				          		    
				          	}
									 
			          		 }catch(Exception ex) {
			          		 	
			          		 	// An exception with no message skips the permission check but
			          		 	// otherwise gets the same close-and-retry handling as the branch
			          		 	// below.
			          		 	if(ex.getMessage() == null){
			          		 		
			          		 		if(socket != null)
										try {
											socket.close();
										} catch (IOException e) {
											e.printStackTrace();
										}
			          		 		
									// Only non-direct tasks hand off to FallbackHandler, after
									// re-encrypting packet. DNS_EX retries through DNS,
									// HARD_CODED_EX picks one of two hard-coded retries, and other
									// kinds only stop. Direct tasks fall through to the next pass.
									if(!direct && !FallbackHandler.permissionDenied){
			          		 		
				          		 		encryptPacket();
				          		 		if(proxyKind== FallbackMode.DNS_EX ){
				          		 			
				          		 			FallbackHandler handler = new FallbackHandler();
				          		 			handler.retryDnsFallback(packet);
				          		 		}else if(proxyKind== FallbackMode.HARD_CODED_EX ){
				          		 			if(FallbackHandler.preferHardCoded){
				          		 				
				          		 				FallbackHandler handler = new FallbackHandler();
				          		 				handler.retryHardCodedNew(packet);
				          		 			}else{
				          		 				
				          		 				FallbackHandler handler = new FallbackHandler();
				          		 				handler.retryHardCoded(packet);
				          		 			}
				          		 		}
				          		 		break;
									}
			          		 	}else{
			          		 		
			          		 		// A permission error is matched by its message text. It sets a
			          		 		// static flag and message read elsewhere, posts message 0 and
			          		 		// stops. Because of the flag, later tasks skip the fallback
			          		 		// retries.
			          		 		if (ex.getMessage().contains("Permission denied") || ex.getMessage().contains("EACCES")) {

				          		    		FallbackHandler.permissionDenied = true;
					           				FallbackHandler.errorMessage = "Permission Denied. Please check your permission settings";
					        		    	Message m= Message.obtain(MainActivity.mainHandler, 0);
					        				m.sendToTarget();
					        				break;
				          		    }
			          		
					           		if(socket != null)
										try {
											socket.close();
										} catch (IOException e) {
											e.printStackTrace();
										}
					           		
					           		
					           		if(!direct && !FallbackHandler.permissionDenied){
					           		
						           		encryptPacket();
				          		 		if(proxyKind== FallbackMode.DNS_EX ){
				          		 			
				          		 			FallbackHandler handler = new FallbackHandler();
				          		 			handler.retryDnsFallback(packet);
				          		 		}else if(proxyKind== FallbackMode.HARD_CODED_EX ){
				          		 			if(FallbackHandler.preferHardCoded){
				          		 				
				          		 				FallbackHandler handler = new FallbackHandler();
				          		 				handler.retryHardCodedNew(packet);
				          		 			}else{
				          		 				
				          		 				FallbackHandler handler = new FallbackHandler();
				          		 				handler.retryHardCoded(packet);
				          		 			}
				          		 		}
						           		break;
					           		}
			          		 	}
			          	 
			          	 }
					}
					
					//termination
					if(direct){
						
						// Cleanup for direct tasks only. It clears the balance flags whatever the
						// loop's result and closes the last socket opened.
						FallbackHandler.balanceState= 0;
						if(FallbackHandler.balanceReset == 1)
			          			FallbackHandler.balanceReset = 0;
						if(socket != null)
							try {
								socket.close();
							} catch (IOException e) {
								e.printStackTrace();
							}
					}
					

		              	
				}
			
		}
	
	
}
