// Stands in for age-plugin-yubikey with a YubiKey plugged in: the plugin side of the age plugin
// protocol (recipient-v1 wraps, identity-v1 unwraps) for piv-p256 stanzas, with a software P-256
// key in a JSON "card" file in place of the YubiKey's PIV slot.
// Usage (through the executable wrapper beside it, as age runs a plugin):
//   age-plugin-yubikey --generate              makes the card if missing; prints recipient, identity
//   age-plugin-yubikey --age-plugin=recipient-v1 | --age-plugin=identity-v1
// The card file is $AGE_YUBIKEY_STUB_CARD (default: age-plugin-yubikey-card.json in the temp dir).
const crypto = require('crypto');
const fs = require('fs');
const os = require('os');
const path = require('path');
const { bech32 } = require('@scure/base');

const CARD = process.env.AGE_YUBIKEY_STUB_CARD ?? path.join(os.tmpdir(), 'age-plugin-yubikey-card.json');
const b64 = (b) => Buffer.from(b).toString('base64').replace(/=+$/, '');
const unb64 = (s) => Buffer.from(s, 'base64');
const tagOf = (point) => crypto.createHash('sha256').update(point).digest().subarray(0, 4);

function card() {
  if (!fs.existsSync(CARD)) {
    const ecdh = crypto.createECDH('prime256v1');
    ecdh.generateKeys();
    const c = { serial: crypto.randomInt(1e7, 2 ** 31), slot: 1, key: ecdh.getPrivateKey('hex') };
    fs.writeFileSync(CARD, JSON.stringify(c), { mode: 0o600 });
  }
  const c = JSON.parse(fs.readFileSync(CARD, 'utf8'));
  const ecdh = crypto.createECDH('prime256v1');
  ecdh.setPrivateKey(Buffer.from(c.key, 'hex'));
  const point = ecdh.getPublicKey(null, 'compressed');
  const idData = Buffer.alloc(9);
  idData.writeUInt32LE(c.serial % 2 ** 32, 0);
  idData[4] = 0x81 + c.slot;
  tagOf(point).copy(idData, 5);
  return {
    ecdh, point,
    recipient: bech32.encode('age1yubikey', bech32.toWords(point), 200),
    identity: bech32.encode('age-plugin-yubikey-', bech32.toWords(idData), 200).toUpperCase(),
  };
}

// HKDF-SHA256(shared x, salt = ephemeral point || recipient point, "piv-p256") keys
// ChaCha20-Poly1305 under a zero nonce, as PivP256.unwrap opens it.
function stanzaKey(secret, epk, point) {
  return Buffer.from(crypto.hkdfSync('sha256', secret, Buffer.concat([epk, point]), 'piv-p256', 32));
}
function seal(key, data) {
  const c = crypto.createCipheriv('chacha20-poly1305', key, Buffer.alloc(12), { authTagLength: 16 });
  return Buffer.concat([c.update(data), c.final(), c.getAuthTag()]);
}
function open(key, body) {
  const d = crypto.createDecipheriv('chacha20-poly1305', key, Buffer.alloc(12), { authTagLength: 16 });
  d.setAuthTag(body.subarray(body.length - 16));
  return Buffer.concat([d.update(body.subarray(0, body.length - 16)), d.final()]);
}

// Frames: "-> cmd args..." then the body in unpadded base64, 64 columns; a shorter line ends it.
const lines = [];
let waiting = null;
let buf = '';
process.stdin.on('data', (chunk) => {
  buf += chunk.toString('ascii');
  let i;
  while ((i = buf.indexOf('\n')) >= 0) { lines.push(buf.slice(0, i)); buf = buf.slice(i + 1); }
  if (waiting && lines.length) { const w = waiting; waiting = null; w(); }
});
process.stdin.on('end', () => { if (waiting) process.exit(1); });
const line = async () => { while (!lines.length) await new Promise((r) => { waiting = r; }); return lines.shift(); };
async function receive() {
  const head = await line();
  if (!head.startsWith('-> ')) throw new Error(`unreadable frame: ${head}`);
  const body = [];
  for (;;) { const l = await line(); body.push(unb64(l)); if (l.length < 64) break; }
  return { args: head.slice(3).split(' '), body: Buffer.concat(body) };
}
async function send(cmd, args, body = Buffer.alloc(0), awaitReply = true) {
  const s = b64(body);
  let out = `-> ${[cmd, ...args].join(' ')}\n`;
  let i = 0;
  for (; s.length - i >= 64; i += 64) out += s.slice(i, i + 64) + '\n';
  out += s.slice(i) + '\n';
  process.stdout.write(out);
  if (awaitReply) return receive();
}
async function phaseOne() {
  const msgs = [];
  for (let m = await receive(); m.args[0] !== 'done'; m = await receive()) msgs.push(m);
  return msgs;
}

async function recipientV1() {
  const msgs = await phaseOne();
  const recipients = msgs.filter((m) => m.args[0] === 'add-recipient').map((m) => m.args[1]);
  const keys = msgs.filter((m) => m.args[0] === 'wrap-file-key').map((m) => m.body);
  for (const [i, r] of recipients.entries()) {
    let point;
    try {
      const d = bech32.decode(r.toLowerCase(), 200);
      point = Buffer.from(bech32.fromWords(d.words));
      if (d.prefix !== 'age1yubikey' || point.length !== 33) throw new Error();
      crypto.createECDH('prime256v1').setPublicKey(point); // rejects points off the curve
    } catch {
      await send('error', ['recipient', String(i)], Buffer.from(`invalid recipient ${r}`));
      continue;
    }
    for (const [file, fileKey] of keys.entries()) {
      const eph = crypto.createECDH('prime256v1');
      eph.generateKeys();
      const epk = eph.getPublicKey(null, 'compressed');
      const body = seal(stanzaKey(eph.computeSecret(point), epk, point), fileKey);
      await send('recipient-stanza', [String(file), 'piv-p256', b64(tagOf(point)), b64(epk)], body);
    }
  }
  await send('done', [], undefined, false);
}

async function identityV1() {
  const msgs = await phaseOne();
  const c = card();
  const identities = msgs.filter((m) => m.args[0] === 'add-identity').map((m) => m.args[1]);
  const stanzas = msgs.filter((m) => m.args[0] === 'recipient-stanza');
  for (const [i, id] of identities.entries()) {
    if (id.toUpperCase() !== c.identity) {
      await send('error', ['identity', String(i)], Buffer.from(`no YubiKey holds identity ${id}`));
      continue;
    }
    const done = new Set();
    for (const s of stanzas) {
      const [, file, tag, tagArg, epkArg] = s.args;
      if (tag !== 'piv-p256' || done.has(file) || !tagOf(c.point).equals(unb64(tagArg ?? ''))) continue;
      try {
        const epk = unb64(epkArg);
        await send('file-key', [file], open(stanzaKey(c.ecdh.computeSecret(epk), epk, c.point), s.body));
        done.add(file);
      } catch {
        await send('error', ['stanza', file, '0'], Buffer.from('piv-p256 stanza did not open'));
      }
    }
  }
  await send('done', [], undefined, false);
}

const arg = process.argv[2] ?? '';
if (arg === '--generate') {
  const c = card();
  process.stdout.write(`#       Recipient: ${c.recipient}\n${c.identity}\n`, () => process.exit(0));
} else if (arg === '--age-plugin=recipient-v1') {
  recipientV1().then(() => process.stdout.write('', () => process.exit(0)));
} else if (arg === '--age-plugin=identity-v1') {
  identityV1().then(() => process.stdout.write('', () => process.exit(0)));
} else {
  console.error('usage: age-plugin-yubikey --generate | --age-plugin=recipient-v1 | --age-plugin=identity-v1');
  process.exit(2);
}
