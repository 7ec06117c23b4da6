#!/usr/bin/env bash
# Unpacks every AAR that Maven copied to TARGET/aar-files: classes.jar and libs/*.jar into
# TARGET/classes (the libs module's classes), the rest (res/, AndroidManifest.xml) into TARGET/aar/NAME.
set -euo pipefail
target=$1
mkdir -p "$target/classes"
for aar in "$target"/aar-files/*.aar; do
  dir=$target/aar/$(basename "$aar" .aar)
  [ -d "$dir" ] && continue
  mkdir -p "$dir"
  unzip -q -o "$aar" -d "$dir"
  for jar in "$dir"/classes.jar "$dir"/libs/*.jar; do
    if [ -f "$jar" ]; then unzip -q -o "$jar" -x "META-INF/MANIFEST.MF" -d "$target/classes"; fi
  done
done
