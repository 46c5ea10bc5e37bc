#!/usr/bin/env bash
# Resource step of the build (called by pom.xml in generate-sources): unpacks the AARs that
# maven-dependency-plugin copied to target/aar, puts their classes in target/classes, and links
# src/main/res with Debian's aapt into target/resources.ap_, giving the resources the ids of
# src/main/java/com/example/networkscanner/R.java, which stays the app's R class.
set -e
t=target
mkdir -p $t/classes $t/generated-sources/r $t/ids/values
res=() pkgs=()
for aar in $t/aar/*.aar; do
  d=${aar%.aar}
  rm -rf "$d"; mkdir -p "$d"; unzip -qo "$aar" -d "$d"
  [ -f "$d/classes.jar" ] && unzip -qo "$d/classes.jar" -d $t/classes -x 'META-INF/*'
  if [ -d "$d/res" ]; then res+=(-S "$d/res"); pkgs+=($(sed -n 's/.*package="\([^"]*\)".*/\1/p' "$d/AndroidManifest.xml")); fi
done
link() {
  aapt package -f -m --auto-add-overlay -M src/main/AndroidManifest.xml -S src/main/res "$@" "${res[@]}" \
    -I /usr/share/android-framework-res/framework-res.apk -J $t/generated-sources/r \
    --extra-packages $(IFS=:; echo "${pkgs[*]}") -F $t/resources.ap_
}
# First pass: what the resources define; second: the same ids as R.java.
echo '<resources/>' > $t/ids/values/public.xml
link
r=$t/generated-sources/r/com/example/networkscanner/R.java
awk 'match($0, /class [a-z]+/) { type = substr($0, RSTART + 6, RLENGTH - 6) }
     match($0, /int [A-Za-z0-9_]+ ?= ?0x[0-9a-f]+/) { split(substr($0, RSTART + 4, RLENGTH - 4), f, / ?= ?/); key = type "/" f[1]
       if (FILENAME == ARGV[1]) have[key] = 1
       else if (key in have) { n = f[1]; if (type == "style") gsub(/_/, ".", n); if (type == "id") printf "  <item type=\"id\" name=\"%s\"/>\n", n
         printf "  <public type=\"%s\" name=\"%s\" id=\"%s\"/>\n", type, n, f[2] } }' \
  $r src/main/java/com/example/networkscanner/R.java | { echo '<resources>'; cat; echo '</resources>'; } > $t/ids/values/public.xml
link -S $t/ids
rm $r
