#!/bin/sh
# Regenerates the flattened dependency list (tools/flatdeps.py over tools/roots.txt) and splices it
# into pom.xml between the GENERATED DEPENDENCIES markers.
set -e
cd "$(dirname "$0")/.."
python3 tools/flatdeps.py tools/roots.txt > tools/deps.xml
python3 - <<'PY'
s = open('pom.xml').read()
a = s.index('<!-- BEGIN GENERATED DEPENDENCIES -->')
b = s.index('<!-- END GENERATED DEPENDENCIES -->')
open('pom.xml', 'w').write(s[:a] + open('tools/deps.xml').read().strip() + '\n    ' + s[b:])
PY
rm -f tools/deps.xml
