#!/usr/bin/env bash
# After kotlinc: compiles the .java sources of the build (kotlinc reads them but writes no classes for them).
# $1 = source list, $2 = output folder, $3 = class path
set -euo pipefail
files=$(grep '\.java$' "$1" || true)
[ -z "$files" ] || javac -nowarn -encoding UTF-8 -d "$2" -cp "$2:$3" $files
