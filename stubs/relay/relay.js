// Stands in for the public Nostr relays NIP-46 (Nip46Client) talks over: the real relay
// engine from npm (@nostr-relay/core) behind a `ws` server on a loopback port, events kept in
// memory. Usage: node relay.js [port]   (port 0 or none picks a free one; prints {"url":...}).
const { WebSocketServer } = require('ws');
const { NostrRelay } = require('@nostr-relay/core');
const { EventRepository, EventUtils } = require('@nostr-relay/common');

// This version of the engine leaves NIP-01 tag filters (`#p` etc.) out of live fan-out; add them.
const matches = EventUtils.isMatchingFilter;
EventUtils.isMatchingFilter = (event, filter) => matches(event, filter) &&
  Object.entries(filter).every(([k, want]) => !/^#.$/.test(k) ||
    event.tags.some((t) => t[0] === k[1] && want.includes(t[1])));

class MemoryRepository extends EventRepository {
  constructor() { super(); this.events = new Map(); }
  isSearchSupported() { return false; }
  upsert(event) {
    const isDuplicate = this.events.has(event.id);
    this.events.set(event.id, event);
    return { isDuplicate };
  }
  find(filter) {
    const all = [...this.events.values()].filter((e) => EventUtils.isMatchingFilter(e, filter));
    all.sort((a, b) => b.created_at - a.created_at);
    return filter.limit ? all.slice(0, filter.limit) : all;
  }
  async destroy() { this.events.clear(); }
}

const port = Number(process.argv[2] ?? process.env.RELAY_PORT ?? 0);
const relay = new NostrRelay(new MemoryRepository());
const wss = new WebSocketServer({ host: '127.0.0.1', port });
wss.on('connection', (ws) => {
  relay.handleConnection(ws);
  ws.on('message', async (data) => {
    let msg;
    try { msg = JSON.parse(data.toString()); } catch { return; }
    if (Array.isArray(msg)) await relay.handleMessage(ws, msg);
  });
  ws.on('close', () => relay.handleDisconnect(ws));
});
wss.on('listening', () =>
  console.log(JSON.stringify({ url: `ws://127.0.0.1:${wss.address().port}` })));
