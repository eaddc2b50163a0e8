"""Stand-in for the app's HTTP backend, for tests and the start only.

It serves only the endpoints the app calls, computes every answer from stubs/seed.json and the
request, and keeps posted records in memory (they are lost when it stops). Standard library only.
Start it with `python3 stubs/server.py`; it listens on 127.0.0.1 at the port of the
selvavex_url_root string in src/main/res/values/strings.xml.
"""
import datetime
import email.parser
import email.policy
import hashlib
import json
import os
import re
import secrets
import signal
import struct
import sys
import threading
import xml.etree.ElementTree as ET
import zlib
from http.cookies import SimpleCookie
from http.server import BaseHTTPRequestHandler, ThreadingHTTPServer
from urllib.parse import parse_qs, urlsplit

HERE = os.path.dirname(os.path.abspath(__file__))
STRINGS = os.path.join(HERE, '..', 'src', 'main', 'res', 'values', 'strings.xml')
PAGE_SIZE = 3
CST = datetime.timezone(datetime.timedelta(hours=8))

with open(os.path.join(HERE, 'seed.json'), encoding='utf-8') as f:
    DB = json.load(f)
DB.update(views={}, marks={}, devices=[], feedbacks=[], pictures=[])
LOCK = threading.Lock()


def new_id():
    return secrets.token_hex(12)


def port_from_strings():
    for s in ET.parse(STRINGS).getroot().iter('string'):
        if s.get('name') == 'selvavex_url_root':
            return urlsplit(s.text.strip()).port
    raise SystemExit('selvavex_url_root not found in ' + STRINGS)


def png(w, h, key):
    """A valid 8-bit RGB PNG of w x h pixels in one colour derived from key."""
    w, h = max(1, min(w, 1024)), max(1, min(h, 1024))
    rgb = hashlib.md5(key.encode('utf-8')).digest()[:3]
    raw = (b'\x00' + rgb * w) * h

    def chunk(kind, data):
        return struct.pack('>I', len(data)) + kind + data + struct.pack('>I', zlib.crc32(kind + data))
    return (b'\x89PNG\r\n\x1a\n' + chunk(b'IHDR', struct.pack('>IIBBBBB', w, h, 8, 2, 0, 0, 0))
            + chunk(b'IDAT', zlib.compress(raw)) + chunk(b'IEND', b''))


def apk_bytes(name, size=20 * 1024):
    out, block = bytearray(), name.encode('utf-8')
    while len(out) < size:
        block = hashlib.sha256(block).digest()
        out += block
    return bytes(out[:size])


def to_int(v, default):
    try:
        return int(v)
    except (TypeError, ValueError):
        return default


# ---- JSON views of seed records -------------------------------------------------------------

def card_by(key, value):
    return next((c for c in DB['cards'] if value and c.get(key) == value), None)


def mistake_json(m):
    pics = [{'_id': p['_id'], 'w': p['w'], 'h': p['h'], 'sort': p['sort'],
             'src': 'mistakes/%s/%d.jpeg' % (m['_id'], p['sort']),
             'description': p['description'], 'mistake_id': m['_id']} for p in m['pictures']]
    return {'_id': m['_id'], 'code_date': m['code_date'], 'code_index': m['code_index'],
            'status': m['status'], 'pictures': pics, 'questions': []}


def question_json(q, root):
    return {'_id': q['_id'], 'description': q['description'], 'order': q['order'],
            'pic': '%s/app/questions/%s/pic?path=topic.png' % (root, q['_id']),
            'updated_at': q['updated_at'], 'mistakes': [mistake_json(m) for m in q['mistakes']]}


def assignment_json(a):
    pkg = dict(a['package'], question_count=sum(1 for q in DB['questions'] if q.get('assignment') == a['_id']))
    keys = ('_id', 'name', 'code', 'description', 'c_count', 'v_count', 'pic', 'updated_at', 'team')
    out = {k: a[k] for k in keys}
    out.update(package=pkg, comment_count=sum(1 for c in DB['comments'] if c['assignment_id'] == a['_id']))
    return out


def comment_json(c):
    card = card_by('_id', c['card'])
    return {'_id': c['_id'], 'assignment_id': c['assignment_id'], 'text': c['text'],
            'name': card['name'] if card else '', 'created_at': c['created_at']}


def goal_json(g):
    keys = ('_id', 'code', 'name', 'description', 'card_count', 'pic', 'updated_at', 'services')
    return {k: g[k] for k in keys}


# ---- GET handlers: (query, root, handler) -> (status, body) ---------------------------------

def get_apps(q, root, h):
    app = next((a for a in DB['apps'] if a['code'] == q.get('app_code')), None)
    if not app:
        return 404, {}
    return 200, {k: app[k] for k in ('_id', 'name', 'description', 'services')}


def get_assignments(q, root, h):
    return 200, [assignment_json(a) for a in DB['assignments'] if a['service'] == q.get('service')]


def get_questions(q, root, h):
    if 'assignment' in q:
        return 200, [question_json(x, root) for x in DB['questions'] if x.get('assignment') == q['assignment']]
    qs = [x for x in DB['questions'] if 'knowledge' not in q or x.get('knowledge') == q['knowledge']]
    start = 0
    if q.get('p_id'):
        ids = [x['_id'] for x in qs]
        start = ids.index(q['p_id']) + 1 if q['p_id'] in ids else len(qs)
    return 200, [question_json(x, root) for x in qs[start:start + PAGE_SIZE]]


def get_goals(q, root, h):
    return 200, [goal_json(g) for g in DB['goals'] if g['index'] == q.get('index') and g['type'] == q.get('type')]


def get_knowledges(q, root, h):
    return 200, [dict(k, questions=[question_json(x, root) for x in DB['questions'] if x.get('knowledge') == k['_id']],
                      mistakes=[]) for k in DB['knowledges']]


def get_teachers(q, root, h):
    return 200, DB['teachers']


def get_provinces(q, root, h):
    return 200, DB['provinces']


def get_schools(q, root, h):
    return 200, [{'_id': s['_id'], 'title': s['title']} for s in DB['schools']
                 if s['locality_id'] == q.get('locality_id') and ('type' not in q or s['phase'] == q['type'])]


def get_textbooks(q, root, h):
    return 200, DB['textbook_versions']


def get_comments(q, root, h):
    cs = [(c['created_at'], i, c) for i, c in enumerate(DB['comments'])
          if 'assignment' not in q or c['assignment_id'] == q['assignment']]
    return 200, [comment_json(c) for _, _, c in sorted(cs, key=lambda t: t[:2], reverse=True)]


def get_soft_update(q, root, h):
    return 200, {'version': DB['version'], 'name': DB['apk'], 'url': '%s/app/download/%s' % (root, DB['apk'])}


def get_teacher_question(q, root, h, qid):
    card = h.requester(q)
    return 200, {'marked': bool(card and DB['marks'].get((card['_id'], qid), False))}


GETS = {'/app/apps': get_apps, '/app/assignments': get_assignments, '/app/questions': get_questions,
        '/app/goals': get_goals, '/app/knowledges.json': get_knowledges, '/app/teachers.json': get_teachers,
        '/app/provinces': get_provinces, '/app/schools': get_schools, '/app/textbooks': get_textbooks,
        '/app/comments': get_comments, '/app/soft_update.json': get_soft_update}

# Picture routes: regex on the path -> where the size comes from.
PICS = [(re.compile(r'^/app/gridfs/.*$'), None),
        (re.compile(r'^/app/mistakes/pictures/(\d+)-(\d+)/[^/]+$'), 'path'),
        (re.compile(r'^/app/organizations/pics/(\d+)-(\d+)$'), 'path'),
        (re.compile(r'^/app/questions/[0-9a-f]+/pic$'), None)]


# ---- POST handlers: (form, files, card, handler) -> (status, body) --------------------------

def post_card_view(f, files, card, h, qid):
    with LOCK:
        key = (card['_id'], qid)
        DB['views'][key] = DB['views'].get(key, 0) + 1
        return 200, {'result': True, 'views': DB['views'][key]}


def post_teacher_mark(f, files, card, h, qid):
    if not card.get('teacher_id'):
        return 403, {'result': False}
    DB['marks'][(card['_id'], qid)] = f.get('question[marked]') == 'true'
    return 200, {'result': True}


def post_comment(f, files, card, h):
    text = f.get('comment[text]', '')
    if not text.strip():
        return 422, {'result': False}
    now = datetime.datetime.now(CST).strftime('%Y-%m-%dT%H:%M:%S+0800')
    c = {'_id': new_id(), 'assignment_id': f.get('comment[assignment_id]', ''), 'card': card['_id'],
         'text': text, 'created_at': now}
    DB['comments'].append(c)
    return 200, comment_json(c)


def post_device(f, files, card, h):
    with LOCK:
        DB['devices'].append({'card': card['_id'], 'info': f.get('device[info]', '')})
        return 200, {'result': True, 'count': sum(1 for d in DB['devices'] if d['card'] == card['_id'])}


def post_feedback(f, files, card, h):
    fb = {'_id': new_id(), 'card': card['_id'], 'type': f.get('feedback[type]', ''),
          'content': f.get('feedback[content]', '')}
    DB['feedbacks'].append(fb)
    return 200, {'result': True, '_id': fb['_id']}


def post_picture(parent_key):
    def handler(f, files, card, h):
        photo = files.get('picture[photo]')
        if photo is None:
            return 422, {'result': False}
        p = {'_id': new_id(), 'sort': to_int(f.get('picture[sort]'), 0),
             'description': f.get('picture[description]', ''), parent_key: f.get('picture[parent_id]', ''),
             'size': len(photo)}
        DB['pictures'].append(dict(p, card=card['_id']))
        return 200, dict(p, result=True)
    return handler


POSTS = {'/app/comments': post_comment, '/app/devices': post_device, '/app/feedbacks.json': post_feedback,
         '/app/mistakes/pictures': post_picture('mistake_id'), '/app/papers/pictures': post_picture('paper_id')}
TEACHER_QUESTION = re.compile(r'^/app/teacher/questions/([^/]+)\.json$')
POST_PATTERNS = [(re.compile(r'^/app/card/questions/([^/]+)\.json$'), post_card_view),
                 (TEACHER_QUESTION, post_teacher_mark)]


def parse_multipart(ctype, body):
    msg = email.parser.BytesParser(policy=email.policy.HTTP).parsebytes(
        b'Content-Type: ' + ctype.encode('latin-1') + b'\r\n\r\n' + body)
    form, files = {}, {}
    for part in msg.iter_parts():
        name = part.get_param('name', header='content-disposition')
        data = part.get_payload(decode=True) or b''
        if part.get_filename() is not None:
            files[name] = data
        else:
            form[name] = data.decode('utf-8')
    return form, files


class Handler(BaseHTTPRequestHandler):
    def log_message(self, *args):
        pass

    def root(self):
        return 'http://' + self.headers.get('Host', '127.0.0.1:%d' % self.server.server_port)

    def send(self, status, body, ctype='application/json; charset=utf-8', headers=()):
        if not isinstance(body, bytes):
            body = json.dumps(body, ensure_ascii=False).encode('utf-8')
        self.send_response(status)
        self.send_header('Content-Type', ctype)
        self.send_header('Content-Length', str(len(body)))
        for k, v in headers:
            self.send_header(k, v)
        self.end_headers()
        self.wfile.write(body)
        print('%s %s %d' % (self.command, self.path, status), flush=True)

    def requester(self, q):
        if 'authenticity_token' in q:
            return card_by('authenticity_token', q['authenticity_token'])
        morsel = SimpleCookie(self.headers.get('Cookie', '')).get('session')
        return card_by('_id', DB['sessions'].get(morsel.value)) if morsel else None

    def do_GET(self):
        url = urlsplit(self.path)
        q = {k: v[0] for k, v in parse_qs(url.query, keep_blank_values=True).items()}
        path = url.path
        if path in GETS:
            return self.send(*GETS[path](q, self.root(), self))
        m = TEACHER_QUESTION.match(path)
        if m:
            return self.send(*get_teacher_question(q, self.root(), self, m.group(1)))
        m = re.match(r'^/app/download/([^/]+)$', path)
        if m:
            if m.group(1) != DB['apk']:
                return self.send(404, {})
            return self.send(200, apk_bytes(m.group(1)), 'application/vnd.android.package-archive')
        for rx, size in PICS:
            m = rx.match(path)
            if m:
                w, h = (int(m.group(1)), int(m.group(2))) if size else (to_int(q.get('w'), 320), to_int(q.get('h'), 240))
                return self.send(200, png(w, h, q.get('src') or q.get('id') or path), 'image/png')
        self.send(404, {})

    def do_POST(self):
        body = self.rfile.read(int(self.headers.get('Content-Length') or 0))
        ctype = self.headers.get('Content-Type', '')
        if ctype.startswith('multipart/form-data'):
            form, files = parse_multipart(ctype, body)
        else:
            form = {k: v[0] for k, v in parse_qs(body.decode('utf-8'), keep_blank_values=True).items()}
            files = {}
        path = urlsplit(self.path).path
        if path == '/app/cards':
            return self.sign_up(form)
        handler, args = POSTS.get(path), ()
        for rx, fn in POST_PATTERNS:
            m = rx.match(path)
            if m:
                handler, args = fn, m.groups()
        if handler is None:
            return self.send(404, {})
        card = card_by('authenticity_token', form.get('authenticity_token'))
        if card is None:
            return self.send(403, {'result': False})
        self.send(*handler(form, files, card, self, *args))

    def sign_up(self, f):
        with LOCK:
            email_addr = f.get('card[email]', '')
            if card_by('email', email_addr):
                return self.send(200, {'result': False})
            card = {'_id': new_id(), 'authenticity_token': secrets.token_hex(16), 'name': f.get('card[name]', ''),
                    'card_id': new_id(), 'teacher_id': '', 'email': email_addr,
                    'mobile': f.get('card[mobile]', ''), 'password': f.get('card[password]', '')}
            DB['cards'].append(card)
            sid = secrets.token_hex(16)
            DB['sessions'][sid] = card['_id']
        reply = {k: card[k] for k in ('_id', 'authenticity_token', 'name', 'card_id', 'teacher_id')}
        self.send(200, dict(reply, result=True), headers=[('Set-Cookie', 'session=%s; Path=/; HttpOnly' % sid)])


def main():
    port = port_from_strings()
    server = ThreadingHTTPServer(('127.0.0.1', port), Handler)
    server.daemon_threads = True
    for sig in (signal.SIGTERM, signal.SIGINT):
        signal.signal(sig, lambda *a: sys.exit(0))
    print('listening on 127.0.0.1:%d' % port, flush=True)
    try:
        server.serve_forever()
    except SystemExit:
        pass
    finally:
        server.server_close()


if __name__ == '__main__':
    main()
