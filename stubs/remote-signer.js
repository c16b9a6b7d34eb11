// Stands in for the Amber phone app, a NIP-46 remote signer: it holds a local key, pairs from
// the nostrconnect:// URI that Nip46Client.connectUri makes (echoing its secret), and answers
// the kind 24133 NIP-44 requests connect, get_public_key and sign_event over the URI's relays.
// Usage: node remote-signer.js 'nostrconnect://...'   (SIGNER_SECRET=<hex> sets the key).
// Prints one JSON line on start: {"pubkey":...}.
const WebSocket = require('ws');
const { finalizeEvent, generateSecretKey, getPublicKey, nip44 } = require('nostr-tools');

const sk = process.env.SIGNER_SECRET ? Buffer.from(process.env.SIGNER_SECRET, 'hex') : generateSecretKey();
const pk = getPublicKey(sk);
const uri = new URL(process.argv[2]);
const client = uri.host || uri.pathname.replace(/^\/+/, '');
const relays = uri.searchParams.getAll('relay');
const convKey = nip44.getConversationKey(sk, client);
const sockets = [];
const seen = new Set();
let heard = false;

function reply(body) {
  const ev = finalizeEvent({
    kind: 24133, created_at: Math.floor(Date.now() / 1000), tags: [['p', client]],
    content: nip44.encrypt(JSON.stringify(body), convKey),
  }, sk);
  for (const ws of sockets) if (ws.readyState === WebSocket.OPEN) ws.send(JSON.stringify(['EVENT', ev]));
}

function answer(req) {
  const p = req.params ?? [];
  switch (req.method) {
    case 'connect': return p[1] === undefined || p[1] === uri.searchParams.get('secret') ? 'ack' : null;
    case 'get_public_key': return pk;
    case 'ping': return 'pong';
    case 'sign_event': {
      const { kind, created_at, tags, content } = JSON.parse(p[0]);
      return JSON.stringify(finalizeEvent({ kind, created_at, tags: tags ?? [], content: content ?? '' }, sk));
    }
    default: return undefined;
  }
}

function onEvent(ev) {
  if (ev.kind !== 24133 || ev.pubkey !== client || seen.has(ev.id)) return;
  seen.add(ev.id);
  heard = true;
  let req;
  try { req = JSON.parse(nip44.decrypt(ev.content, convKey)); } catch { return; }
  let result;
  try { result = answer(req); } catch (e) { return reply({ id: req.id, result: '', error: e.message }); }
  if (result === undefined) reply({ id: req.id, result: '', error: `unsupported method ${req.method}` });
  else if (result === null) reply({ id: req.id, result: '', error: 'wrong secret' });
  else reply({ id: req.id, result });
}

for (const url of relays) {
  const ws = new WebSocket(url);
  sockets.push(ws);
  ws.on('open', () => ws.send(JSON.stringify(['REQ', 'signer', { kinds: [24133], '#p': [pk] }])));
  ws.on('message', (data) => {
    let msg;
    try { msg = JSON.parse(data.toString()); } catch { return; }
    if (msg[0] === 'EVENT' && msg[1] === 'signer') onEvent(msg[2]);
    // Pair once the subscription is live: the connect reply carries the URI's secret.
    if (msg[0] === 'EOSE' && msg[1] === 'signer') pair();
  });
  ws.on('error', (e) => console.error(`relay ${url}: ${e.message}`));
}

// Ephemeral events are not stored by relays, so the pairing reply is repeated until the app
// sends its first request.
let pairing = null;
function pair() {
  if (pairing) return;
  const send = () => { if (heard) clearInterval(pairing); else reply({ id: Math.random().toString(16).slice(2), result: uri.searchParams.get('secret') }); };
  pairing = setInterval(send, 2000);
  send();
}
console.log(JSON.stringify({ pubkey: pk }));
