// Stands in for the app's sign-in and device-link service (what AuthClient and LinkClient call):
// an HTTP server on loopback with in-memory state. NIP-98 events are checked with nostr-tools;
// host proofs are kind 27236 events signed with this service's own host key.
// Usage: node auth-service.js [port] [allowed pubkeys, comma separated]
//   (or PORT / ALLOWED_PUBKEYS in the environment; port 0 picks a free one).
// Prints one JSON line on start: {"url":..., "port":..., "host_pubkey":...}.
const http = require('http');
const crypto = require('crypto');
const { finalizeEvent, generateSecretKey, getPublicKey, nip19, nip98 } = require('nostr-tools');

const port = Number(process.argv[2] ?? process.env.PORT ?? 0);
const allowed = new Set((process.argv[3] ?? process.env.ALLOWED_PUBKEYS ?? '').split(',').filter(Boolean));
const hostKey = generateSecretKey();
const host = { pubkey: getPublicKey(hostKey), npub: nip19.npubEncode(getPublicKey(hostKey)), id: 'stub-host', name: 'Stub host' };
const TTL = 30 * 24 * 3600;

const sessions = new Map(); // token -> { account, device, issued_at, expires_at }
const secrets = new Map();  // secret -> { exp, account, approved: { device_pubkey, name, kind } | null }
const devices = new Map();  // device pubkey -> LinkedDevice

const now = () => Math.floor(Date.now() / 1000);
const hexRand = (n) => crypto.randomBytes(n).toString('hex');

function session(account, device) {
  const s = { token: hexRand(32), account, device, issued_at: now() };
  s.expires_at = s.issued_at + TTL;
  sessions.set(s.token, s);
  return { token: s.token, pubkey: account, issued_at: s.issued_at, expires_at: s.expires_at };
}

function proof(content) {
  return finalizeEvent({ kind: 27236, created_at: now(), tags: [], content }, hostKey);
}

function link(account, devicePk, via, body) {
  devices.set(devicePk, {
    pubkey: devicePk, npub: nip19.npubEncode(devicePk), name: body.name ?? 'device', kind: body.kind ?? 'unknown',
    device_id: body.device_id ?? null, linked_by: account, linked_via: via, account,
    linked_at_ms: Date.now(), last_seen_ms: Date.now(), revoked_at_ms: null,
  });
  const token = session(account, devicePk);
  return { ...token, host, host_proof: proof(`seq1-link:${token.pubkey}:${token.issued_at}`) };
}

// The NIP-98 signer of this request, or throws (signature, id, kind, u, method, time checked).
async function signer(req) {
  const auth = req.headers.authorization ?? '';
  if (!auth.startsWith('Nostr ')) throw new Error('missing Nostr authorization');
  const url = `http://${req.headers.host}${req.url}`;
  await nip98.validateToken(auth, url, req.method);
  return (await nip98.unpackEventFromToken(auth)).pubkey;
}

function tokenSession(req) {
  const s = sessions.get(req.headers['x-session-token'] ?? '');
  return s && s.expires_at > now() && !devices.get(s.device)?.revoked_at_ms ? s : null;
}

async function route(req, body) {
  const u = new URL(req.url, 'http://x');
  const p = u.pathname;
  if (req.method === 'GET' && p === '/api/auth/host') {
    const challenge = u.searchParams.get('challenge');
    if (!challenge) return [400, { error: 'missing_challenge' }];
    return [200, { host, proof: proof(`seq1-host-proof:${challenge}`) }];
  }
  if (req.method === 'POST' && p === '/api/auth/session') {
    const pk = await signer(req);
    if (!allowed.has(pk)) {
      return [403, { error: 'unauthorised_pubkey', pubkey: pk, reason: 'not_on_allowlist', message: 'This key may not sign in here.' }];
    }
    return [200, session(pk, pk)];
  }
  if (req.method === 'POST' && p === '/api/v1/link/ticket') {
    const pk = await signer(req);
    if (!allowed.has(pk)) return [403, { error: 'unauthorised_pubkey', pubkey: pk }];
    const secret = crypto.randomBytes(32).toString('base64url');
    const exp = now() + 600;
    secrets.set(secret, { exp, account: pk, approved: null });
    return [200, { secret, exp, host }];
  }
  if (req.method === 'POST' && p === '/api/v1/link/approve') {
    const pk = await signer(req);
    if (!allowed.has(pk)) return [403, { error: 'unauthorised_pubkey', pubkey: pk }];
    if (!body.device_pubkey || !body.secret) return [400, { error: 'bad_request' }];
    if (Number(body.exp) < now()) return [410, { error: 'expired' }];
    const known = secrets.get(body.secret);
    if (known && known.account !== pk) return [403, { error: 'not_your_ticket' }];
    secrets.set(body.secret, {
      exp: Number(body.exp), account: pk,
      approved: { device_pubkey: body.device_pubkey, name: body.name, kind: body.kind },
    });
    return [200, { ok: true }];
  }
  if (req.method === 'POST' && p === '/api/auth/link/claim') {
    const pk = await signer(req);
    const s = secrets.get(body.secret);
    if (!s || !s.approved) return [404, { error: 'unknown_secret' }];
    if (s.exp < now()) return [410, { error: 'expired' }];
    if (s.approved.device_pubkey !== pk) return [403, { error: 'device_mismatch' }];
    secrets.delete(body.secret);
    return [200, link(s.account, pk, 'claim', { ...s.approved, ...body })];
  }
  if (req.method === 'POST' && p === '/api/auth/link/enrol') {
    const pk = await signer(req);
    const root = tokenSession(req);
    if (!root) return [401, { error: 'invalid_session' }];
    return [200, link(root.account, pk, 'enrol', body)];
  }
  const s = tokenSession(req);
  if (p.startsWith('/api/v1/link/devices') && !s) return [401, { error: 'invalid_session' }];
  if (req.method === 'GET' && p === '/api/v1/link/devices') {
    const all = u.searchParams.get('all') === '1';
    const list = [...devices.values()].filter((d) => d.account === s.account && (all || !d.revoked_at_ms));
    return [200, { devices: list.map(({ account, ...d }) => d), self: s.device, host, server_ts_ms: Date.now() }];
  }
  const m = /^\/api\/v1\/link\/devices\/([0-9a-f]{64})\/revoke$/.exec(p);
  if (req.method === 'POST' && m) {
    const d = devices.get(m[1]);
    if (!d || d.account !== s.account) return [404, { error: 'unknown_device' }];
    d.revoked_at_ms = d.revoked_at_ms ?? Date.now();
    return [200, { ok: true }];
  }
  return [404, { error: 'not_found' }];
}

const server = http.createServer((req, res) => {
  const chunks = [];
  req.on('data', (c) => chunks.push(c));
  req.on('end', async () => {
    let out;
    try {
      const text = Buffer.concat(chunks).toString();
      out = await route(req, text ? JSON.parse(text) : {});
    } catch (e) {
      out = [401, { error: 'invalid_auth', message: e.message }];
    }
    res.writeHead(out[0], { 'content-type': 'application/json' });
    res.end(JSON.stringify(out[1]));
  });
});
server.listen(port, '127.0.0.1', () =>
  console.log(JSON.stringify({ url: `http://127.0.0.1:${server.address().port}`, port: server.address().port, host_pubkey: host.pubkey })));
