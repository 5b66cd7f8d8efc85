/*
 * Runs the VPN as a foreground VpnService, starting, reloading and stopping the tunnel core on one
 * single-thread executor so these steps never overlap. A start refreshes the subscription, then
 * picks a working non-VPN network and free loopback ports, and builds the sing-box config. It
 * optionally starts Xray in front of that config, with a fallback to plain sing-box in auto mode.
 * Finally it starts the Libbox command server and waits for Android to route through the VPN.
 * running and stopping are checked between steps, so a stop during a slow step ends the start
 * early. teardown releases every native resource and resets the status fields in App.
 */
package xyz.soltavex.android;

import command.CommandHandler;
import storage.InstallationKeys;
import subscription.SubscriptionClient;
import tasks.SerialTask;
import xray.ConfigHelper;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.LinkProperties;
import android.net.Network;
import android.net.NetworkCapabilities;
import android.net.NetworkRequest;
import android.net.VpnService;
import android.os.ParcelFileDescriptor;

import io.nekohasekai.libbox.CommandServer;
import io.nekohasekai.libbox.InterfaceUpdateListener;
import io.nekohasekai.libbox.Libbox;
import io.nekohasekai.libbox.OverrideOptions;
import io.nekohasekai.libbox.PlatformInterface;

import java.io.File;
import java.lang.reflect.Proxy;
import java.net.InetAddress;
import java.net.NetworkInterface;
import java.net.ServerSocket;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.Locale;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import org.json.JSONArray;
import org.json.JSONObject;

public final class TunnelService extends VpnService {
    public static volatile TunnelService instance;
    public final ExecutorService executor = Executors.newSingleThreadExecutor();
    /**
     * Set when a start is accepted and cleared by any stop path; startTunnel checks it between
     * steps to abandon a start.
     */
    public volatile boolean running = false;
    /**
     * Set only in onDestroy, and never cleared on the same instance.
     */
    public volatile boolean stopping = false;
    /**
     * Once set by an auto-mode Xray failure, later reloads stay on sing-box until a start with
     * refresh=true resets it.
     */
    public boolean fallbackToSingBox;
    /**
     * Both tasks run on the same executor as startTunnel, so a reload or stop waits for any start
     * in progress.
     */
    public final SerialTask reloadTask=new SerialTask(executor,()->{if(!running||stopping)return;startTunnel(false);});
    public final SerialTask stopTask=new SerialTask(executor,()->{running=false;teardown();stopSelf();});
    public ParcelFileDescriptor tunnelFd;
    public CommandServer commandServer;
    public XrayRunner xrayEngine;
    public ConnectivityManager connectivity;
    public NetworkChangeCallback networkCallback;
    public volatile InterfaceUpdateListener interfaceListener; public Network network;
    public int localPort;
    /**
     * Regenerated on every start, together with localPort.
     */
    public String secret;

    @Override public void onCreate(){super.onCreate();instance=this;connectivity=getSystemService(ConnectivityManager.class);getSystemService(NotificationManager.class).createNotificationChannel(new NotificationChannel("vpn","VPN-подключение",NotificationManager.IMPORTANCE_LOW));}
    @Override public int onStartCommand(Intent intent,int flags,int startId){
        // A "stop" intent stops the tunnel without calling startForeground.
        if(intent!=null&&"stop".equals(intent.getAction())){stopService();return START_NOT_STICKY;}
        // startForeground is called on every non-stop start. Only the first one queues a full
        // start with a subscription refresh, because running is already true on repeated starts.
        startForeground(1,buildNotification("Подключение…"));if(!running){running=true;executor.execute(()->startTunnel(true));}return START_NOT_STICKY;
    }
    public static void reloadService(){TunnelService service=instance;if(service!=null&&service.running)service.reloadTask.schedule();}
    /**
     * running is cleared at once so a start in progress gives up at its next check, before the
     * queued stop runs.
     */
    public static void stopService(){TunnelService service=instance;if(service!=null){service.running=false;service.stopTask.schedule();}}
    /**
     * Queues startTunnel directly on the executor rather than through reloadTask.
     */
    public static void reconnectIfActive(TunnelService service){if(service.running&&!service.stopping)service.executor.execute(()->service.startTunnel(false));}
    public void startTunnel(boolean refresh){
        App application=App.instance;
        try{
            // A non-empty startupError means App.onCreate failed, so the start fails at once with
            // that message.
            if(!running||stopping)return;application.status="connecting";application.error="";application.addEvent("CONNECT_REQUESTED");if(!application.startupError.isEmpty())throw new Exception(application.startupError);
            if(refresh){fallbackToSingBox=false;SubscriptionClient.refreshSubscription();}
            // Checked again because the subscription refresh can take a long time, and a stop may
            // have arrived meanwhile.
            if(!running||stopping)return;
            JSONObject source=application.settings.read().optJSONObject("remote");if(source==null)throw new Exception("Обновите подписку");
            // A null network aborts the start; the network found here is also the one reported by
            // updateDefaultInterface.
            network=SubscriptionClient.findUsableNetwork(this);if(network==null)throw new Exception("Нет подключения к интернету");
            // Bind to port 0 on loopback to obtain a free local port.
            try(ServerSocket probe=new ServerSocket(0,1,InetAddress.getLoopbackAddress())){localPort=probe.getLocalPort();}secret=InstallationKeys.newSecret();JSONObject config=SubscriptionClient.buildSingboxConfig(source,application.selected,localPort,secret);
            // The stored engine choice defaults to "auto"; an earlier fallback overrides it.
            String engine = application.settings.read().optString("engine", "auto"); if(fallbackToSingBox)engine="sing-box";
            // A reload or reconnect replaces a running core, so the previous command server, tun and Xray are released first.
            if(commandServer!=null){try{commandServer.closeService();}catch(Exception ignored){}commandServer.close();commandServer=null;}if(tunnelFd!=null){try{tunnelFd.close();}catch(Exception ignored){}tunnelFd=null;}if(xrayEngine!=null){xrayEngine.close();xrayEngine=null;}
            // Xray is started only when the engine is not "sing-box" and ConfigHelper counts at
            // least one outbound.
            if(!"sing-box".equals(engine)&&ConfigHelper.countOutbounds(config)>0)try{
                ArrayList<Integer> xrayPorts=new ArrayList<>();HashSet<Integer> ports=new HashSet<>();ports.add(localPort);
                // Each outbound gets its own free loopback port. localPort is seeded into the set
                // so it is never reused: if a probe returns a port already in the set, add fails
                // and the loop probes again.
                for(int i=0;i<ConfigHelper.countOutbounds(config);i++)while(true){try(ServerSocket probe=new ServerSocket(0,1,InetAddress.getLoopbackAddress())){int resolved=probe.getLocalPort();if(ports.add(resolved)){xrayPorts.add(resolved);break;}}}
                JSONObject xray=ConfigHelper.buildEngineConfig(config,engine,xrayPorts,InstallationKeys.newSecret());(xrayEngine=new XrayRunner()).start(this,xray);
            }catch(Exception startFailure){
                if(xrayEngine!=null){xrayEngine.close();xrayEngine=null;}
                // An explicitly chosen engine fails the whole start; only "auto" falls back.
                if(!"auto".equals(engine))throw startFailure;
                // The config is rebuilt from the same source, location, port and secret for the
                // sing-box-only path.
                application.addEvent("ENGINE_FALLBACK_SING_BOX");fallbackToSingBox=true;engine="sing-box";config=SubscriptionClient.buildSingboxConfig(source,application.selected,localPort,secret);
            }
            application.activeEngine = engine;
            // The config is validated before the command server is created, so an invalid config
            // goes to the catch block with nothing started.
            Libbox.checkConfig(config.toString());
            // The platform interface is a dynamic proxy whose calls are handled by
            // PlatformInterfaceHandler.
            commandServer=Libbox.newCommandServer(new CommandHandler(this),(PlatformInterface)Proxy.newProxyInstance(PlatformInterface.class.getClassLoader(),new Class[]{PlatformInterface.class},new PlatformInterfaceHandler(this)));
            // The network callback is registered only once and watches internet-capable networks
            // that are not VPNs.
            commandServer.start();if(networkCallback==null){networkCallback=new NetworkChangeCallback(this);connectivity.registerNetworkCallback(new NetworkRequest.Builder().addCapability(NetworkCapabilities.NET_CAPABILITY_INTERNET).addCapability(NetworkCapabilities.NET_CAPABILITY_NOT_VPN).build(),networkCallback);}
            // The core's configuration.json is deleted right after the service starts.
            commandServer.startOrReloadService(config.toString(),new OverrideOptions());new File(getNoBackupFilesDir(),"core/configuration.json").delete();
            // If a stop arrived during the wait, the new tunnel is torn down instead of being
            // reported as connected.
            waitForVpnRoute();if(!running||stopping){teardown();return;}
            application.status="connected";application.connectedAt=System.currentTimeMillis();application.addEvent("VPN_STARTED");getSystemService(NotificationManager.class).notify(1,buildNotification("VPN подключён · "+application.selected));
        }catch(Exception e){
            // The event code carries the class from classifyError, for example
            // VPN_START_FAILED_TIMEOUT.
            App.instance.addEvent("VPN_START_FAILED_"+classifyError(e));teardown();
            String text=String.valueOf(e.getMessage());
            // A CodedException message is shown as is, and so are the two known messages and any
            // message starting with "Локации". Everything else becomes a generic message ending in
            // the classifyError code.
            App.instance.error=e instanceof CodedException?e.getMessage():switch(text){
                case "Обновите подписку", "Нет подключения к интернету" ->
                    text;default -> text.startsWith("Локации")?text:"Не удалось запустить VPN. Обновите подписку и повторите. Код: "+classifyError(e);
            };
            App.instance.status="error";running=false;stopSelf();
        }
    }
    @Override public void onRevoke(){App.instance.addEvent("VPN_PERMISSION_REVOKED");stopService();}
    /**
     * Teardown is queued behind any pending task instead of running on the main thread; the executor's
     * thread ends once they are done.
     */
    @Override public void onDestroy(){stopping=true;running=false;if(instance==this)instance=null;executor.execute(()->{teardown();stopForeground(STOP_FOREGROUND_REMOVE);});executor.shutdown();super.onDestroy();}
    /**
     * Releases resources in this order: network callback, command server, tun descriptor, Xray,
     * leftover config file. The foreground notification is removed only when the service is no
     * longer running or is stopping.
     */
    public void teardown(){if(networkCallback!=null){try{connectivity.unregisterNetworkCallback(networkCallback);}catch(Exception ignored){}networkCallback=null;}if(commandServer!=null){try{commandServer.closeService();}catch(Exception ignored){}commandServer.close();commandServer=null;}if(tunnelFd!=null){try{tunnelFd.close();}catch(Exception ignored){}tunnelFd=null;}if(xrayEngine!=null){xrayEngine.close();xrayEngine=null;}new File(getNoBackupFilesDir(),"core/configuration.json").delete();App.instance.activeEngine="";App.instance.status="disconnected";App.instance.connectedAt=0;if(!running||stopping)stopForeground(STOP_FOREGROUND_REMOVE);}
    // Waits up to about six seconds for the VPN to become the active network, unless this app is excluded from it.
    public void waitForVpnRoute()throws Exception{
        // If the app policy routes this app's own traffic outside the VPN (mode "only" without it,
        // or "except" with it), the active network never becomes the VPN, so the wait is skipped.
        JSONObject policy=App.instance.settings.read().optJSONObject("appPolicy");if(policy!=null){JSONArray packages=policy.optJSONArray("packages");boolean self=false;if(packages!=null)for(int i=0;i<packages.length();i++)if(getPackageName().equals(packages.getString(i)))self=true;if("only".equals(policy.optString("mode"))&&!self||"except".equals(policy.optString("mode"))&&self)return;}
        // Up to 30 checks 200 ms apart, which is about 6 seconds in all.
        for(int attempt=0;attempt<30&&running&&!stopping;attempt++){
            NetworkCapabilities capabilities=connectivity.getNetworkCapabilities(connectivity.getActiveNetwork());if(capabilities!=null&&capabilities.hasTransport(NetworkCapabilities.TRANSPORT_VPN))return;Thread.sleep(200);
        }
        // The message contains "timeout", so classifyError reports TIMEOUT; no exception is thrown
        // if the service was stopped during the wait.
        if(running&&!stopping)throw new Exception("Android VPN route timeout");
    }

    /**
     * The open and stop PendingIntents use request codes 0 and 1, so neither replaces the other.
     */
    public Notification buildNotification(String text){PendingIntent open=PendingIntent.getActivity(this,0,new Intent(this,MainActivity.class),PendingIntent.FLAG_IMMUTABLE|PendingIntent.FLAG_UPDATE_CURRENT),stop=PendingIntent.getService(this,1,new Intent(this,TunnelService.class).setAction("stop"),PendingIntent.FLAG_IMMUTABLE|PendingIntent.FLAG_UPDATE_CURRENT);return new Notification.Builder(this,"vpn").setSmallIcon(R.drawable.ic_vpn).setContentTitle("Hushway").setContentText(text).setContentIntent(open).setOngoing(true).addAction(new Notification.Action.Builder(null,"Отключить",stop).build()).build();}
    /**
     * Reports the tracked network's interface name and index, and marks it metered when it lacks
     * NOT_METERED. Without a tracked network or a resolvable interface it reports "" and -1, which
     * is also sent when any step throws.
     */
    public void updateDefaultInterface(){InterfaceUpdateListener listener=interfaceListener;if(listener==null)return;try{Network current=network;LinkProperties properties=current==null?null:connectivity.getLinkProperties(current);String name=properties==null?"":properties.getInterfaceName();NetworkInterface interface_=name==null?null:NetworkInterface.getByName(name);NetworkCapabilities capabilities=current==null?null:connectivity.getNetworkCapabilities(current);listener.updateDefaultInterface(interface_==null?"":name,interface_==null?-1:interface_.getIndex(),capabilities!=null&&!capabilities.hasCapability(NetworkCapabilities.NET_CAPABILITY_NOT_METERED),false);}catch(Exception ignored){listener.updateDefaultInterface("",-1,false,false);}}
    /**
     * Checks run in order and the first match wins: permission, then timeout, then config, with
     * NETWORK otherwise. A null message becomes "null" and so maps to NETWORK.
     */
    public static String classifyError(Exception error){String text=String.valueOf(error.getMessage()).toLowerCase(Locale.ROOT);if(text.contains("permission"))return"PERMISSION";if(text.contains("timeout"))return"TIMEOUT";if(text.contains("config"))return"CONFIG";return"NETWORK";}
}
