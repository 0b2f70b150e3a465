#!/usr/bin/env bash
# Quick compile check for developers (no Maven, safe to run concurrently):
#   build/check.sh [grep-pattern]   compiles src/main/java, stubs/java, R and BuildConfig into a temp dir
#   and prints the javac errors (only those whose lines match the pattern, if given).
cd "$(dirname "$0")/.." || exit 2
[ -f target/classpath.txt ] || mvn -q -B initialize dependency:build-classpath -Dmdep.outputFile=target/classpath.txt
OUT=$(mktemp -d)
GEN=$OUT/gen; mkdir -p "$GEN"
# R from the current resources (falls back to the last good R when aapt fails)
if aapt_out=$(OUT_DIR=$OUT bash build/aapt.sh false 2>&1); then :; else echo "AAPT FAILED:"; echo "$aapt_out" | head -40; fi
[ -d $OUT/generated-sources/r/com ] || cp -r target/generated-sources $OUT/
find src/main/java stubs/java $OUT/generated-sources/r -name '*.java' 2>/dev/null > "$OUT/files"
javac -nowarn -Xmaxerrs 100000 -encoding UTF-8 --release 17 -proc:none -cp "$(cat target/classpath.txt):$(ls target/aars/*/classes.jar | tr '\n' ':')" -d "$OUT/classes" @"$OUT/files" > "$OUT/log" 2>&1
if [ -n "$1" ]; then grep -A2 -E "$1" "$OUT/log"; else cat "$OUT/log"; fi
echo "total: $(grep -c ': error:' "$OUT/log") errors"
rm -rf "$OUT"
