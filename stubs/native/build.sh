# Builds the stand-in native library (stubs/native/cvtz-lib.c) into target/native/libcvtz-lib.so.
set -e
jh=$(dirname "$(dirname "$(readlink -f "$(command -v javac)")")")
mkdir -p target/native
gcc -shared -fPIC -I"$jh/include" -I"$jh/include/linux" -o target/native/libcvtz-lib.so stubs/native/cvtz-lib.c
