#!/usr/bin/env python3
"""Stand-in for the web the crawler (dorviza.NewMain) reaches: a small proxy-style HTTP server.

Python 3 standard library only. The JVM sends it every request with the whole URL when started
with -Dhttp.proxyHost=127.0.0.1 -Dhttp.proxyPort=PORT, so the host names in the code stay. The web
is the folder sites/ beside this file: one folder per host holding its HTML pages.

- www.google.es/search?q=..&start=..&num=.. : the pages of every host that hold all the words of q,
  as a list of results (link, title, text of the page), from start, at most num (10 by default).
- <host>/ping : 200 when sites/<host> exists, else 404.
- <host>/search?q=..&start=..&num=.. : the same over that host's own pages, each result showing
  the page's body (its entries and their links).
- any other path : the file sites/<host>/<path> (index.html for /), 404 when missing.

Usage: python3 stubs/web/server.py [port]    (port 8089 by default)
"""
import html
import os
import re
import sys
from http.server import BaseHTTPRequestHandler, ThreadingHTTPServer
from urllib.parse import parse_qs, urlsplit

ROOT = os.path.join(os.path.dirname(os.path.abspath(__file__)), 'sites')
ENGINE = 'www.google.es'


def words(text):
    return set(re.findall(r'\w+', text.lower()))


def part(tag, page):
    m = re.search(r'<%s[^>]*>(.*?)</%s>' % (tag, tag), page, re.S | re.I)
    return m.group(1).strip() if m else ''


def text(markup):
    return ' '.join(re.sub(r'<[^>]+>', ' ', markup).split())


def pages(host):
    folder = os.path.join(ROOT, host)
    for name in sorted(os.listdir(folder)):
        if name.endswith('.html'):
            with open(os.path.join(folder, name), encoding='utf-8') as f:
                yield 'http://%s/%s' % (host, name), f.read()


def search(hosts, params, full):
    q = params.get('q', [''])[0]
    start = int(params.get('start', ['0'])[0] or 0)
    num = int(params.get('num', ['10'])[0] or 10)
    wanted = words(q)
    hits = [(url, page) for host in hosts for url, page in pages(host)
            if wanted and wanted <= words(text(part('title', page) + ' ' + part('body', page)))]
    items = []
    for url, page in hits[start:start + num]:
        body = part('body', page) if full else html.escape(text(part('body', page)))
        items.append('<li><a href="%s">%s</a><br>%s</li>\n' % (url, part('title', page), body))
    return ('<html><head><title>%s</title></head><body>\n<p>%d resultados</p>\n<ol>\n%s</ol>\n'
            '</body></html>\n' % (html.escape(q), len(hits), ''.join(items)))


class Handler(BaseHTTPRequestHandler):

    def do_GET(self):
        url = urlsplit(self.path)
        host = (url.hostname or self.headers.get('Host', '').split(':')[0]).lower()
        params = parse_qs(url.query)
        known = os.path.isdir(os.path.join(ROOT, host)) and host != ''
        body = None
        if host == ENGINE and url.path == '/search':
            body = search(sorted(h for h in os.listdir(ROOT) if h != ENGINE), params, False)
        elif known and url.path == '/ping':
            body = 'OK\n'
        elif known and url.path == '/search':
            body = search([host], params, True)
        elif known:
            name = os.path.normpath(os.path.join(ROOT, host, url.path.lstrip('/') or 'index.html'))
            if name.startswith(os.path.join(ROOT, host) + os.sep) and os.path.isfile(name):
                with open(name, encoding='utf-8') as f:
                    body = f.read()
        data = (body if body is not None else '<html><body>404</body></html>\n').encode('utf-8')
        self.send_response(200 if body is not None else 404)
        self.send_header('Content-Type', 'text/html; charset=utf-8')
        self.send_header('Content-Length', str(len(data)))
        self.end_headers()
        self.wfile.write(data)


if __name__ == '__main__':
    port = int(sys.argv[1]) if len(sys.argv) > 1 else 8089
    ThreadingHTTPServer(('127.0.0.1', port), Handler).serve_forever()
