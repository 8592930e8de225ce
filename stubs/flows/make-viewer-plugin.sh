#!/usr/bin/env bash
# Test data for viewer-plugin.flow: an earlier viewer installation <folder>/Viewer/bin/lib with the plugin DLLs.
# With "locked", SFVPlugInIE_x64.dll is held the way a running browser holds it: File.delete() fails on it
# (here it is a non-empty directory, which fails for root too) until its content "lock" is removed:
#   rm -r <folder>/Viewer/bin/lib/SFVPlugInIE_x64.dll/lock
# Usage: bash stubs/flows/make-viewer-plugin.sh <folder> [locked]
set -e
d="${1:?usage: make-viewer-plugin.sh <folder> [locked]}/Viewer/bin/lib"
mkdir -p "$d"
for f in SFVPlugInIE_x86 SFVPlugInIE_x64 SFVPlugInMZ_x86 SFVPlugInMZ_x64; do rm -rf "$d/$f.dll"; echo dll > "$d/$f.dll"; done
if [ "$2" = locked ]; then rm "$d/SFVPlugInIE_x64.dll" && mkdir -p "$d/SFVPlugInIE_x64.dll" && echo held > "$d/SFVPlugInIE_x64.dll/lock"; fi
