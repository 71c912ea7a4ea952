// The live page's logic: it shows what LiveActivity reports, sends the phone's camera and
// microphone to the director's LiveKit room with the ticket handed to startLive, and plays the
// director's audio in a second room for return audio. Failures go back through LiveControl.
var room = null;
var returnRoom = null;

function showText(id, value) { document.getElementById(id).textContent = value; }
function showStatus(value) { showText('status', value); }
function showKeepAlive(value) { showText('keepAlive', value); }
function showReturnStatus(value) { showText('returnStatus', value); }

async function startLive(ticket) {
  var current;
  try {
    current = room = new LivekitClient.Room();
    await current.connect(ticket.url, ticket.token);
    var camera = await current.localParticipant.setCameraEnabled(true);
    await current.localParticipant.setMicrophoneEnabled(true);
    if (camera && camera.track) camera.track.attach(document.getElementById('preview'));
    LiveControl.published();
  } catch (error) {
    if (current && room !== current) return; // stopLive already ended this attempt and showed its text
    await stopLive('发送未能开始：' + error.message);
    LiveControl.failed();
  }
}

async function stopLive(value) {
  var current = room;
  room = null;
  if (current) await current.disconnect();
  showStatus(value);
}

async function startReturnAudio(ticket) {
  var current;
  try {
    current = returnRoom = new LivekitClient.Room();
    current.on(LivekitClient.RoomEvent.TrackSubscribed, function (track) {
      if (track.kind === 'audio') document.body.appendChild(track.attach());
    });
    current.on(LivekitClient.RoomEvent.TrackUnsubscribed, function (track) {
      track.detach().forEach(function (element) { element.remove(); });
    });
    await current.connect(ticket.url, ticket.token);
    showReturnStatus('返听已开启，正在播放电脑声音');
  } catch (error) {
    if (current && returnRoom !== current) return; // stopReturnAudio already ended this attempt
    await stopReturnAudio('返听未能开启：' + error.message);
    LiveControl.returnFailed();
  }
}

async function stopReturnAudio(value) {
  var current = returnRoom;
  returnRoom = null;
  if (current) await current.disconnect();
  showReturnStatus(value);
}
