package com.nd.sdp.im.common.server;

import com.nd.sdp.im.common.MethodStubs;
import com.nd.sdp.im.common.component.ReactorConfig;
import com.nd.sdp.im.common.service.ProtocolCodecs;
import com.nd.sdp.im.common.service.SessionPacket;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Value;

import reactor.core.Environment;

public class ReactorServer {
  private final Logger log = LoggerFactory.getLogger(this.getClass());
  private MethodStubs stubs;
  TcpServerAdapter<SessionPacket, SessionPacket> tcp;
  
  @Value("${reactor.svcname:server}")
  private String svcname;  
  @Value("${reactor.host:0.0.0.0}")
  private String host;
  @Value("${reactor.port:3000}")
  private int port;
  public void init(){    
  }
  
  public ReactorServer(Environment env) {    
    tcp = new TcpServerAdapter<SessionPacket, SessionPacket>(env);
  }

  public ReactorServer setHost(String h) {
    this.host = h;
    return this;
  }
  public ReactorServer setPort(int p) {
    this.port = p;
    return this;
  }
  public ReactorServer setStubs(MethodStubs s) {
    this.stubs = s;
    return this;
  }
  public MethodStubs getStubs(){
    return this.stubs;
  }
  public ReactorServer scanMethodsAndRegist(String basepath) {
    // Replaces any stubs given through setStubs with whatever the scan of basepath registers.
    stubs = ReactorConfig.scanMethodsAndRegist(basepath);
    return this;
  }
  public void startServer() {    
    // The listen address, codec and service are all written into the adapter before doStart builds
    // the server from them.
    tcp.listen(host,port);
    tcp.setCodec(new ProtocolCodecs())
      .setService(new ProtocolService(stubs))
      .doStart(); 
    log.info("ReactorServer({}) start on port: {}", svcname, port);
  }
}
