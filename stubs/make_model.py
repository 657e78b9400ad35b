# Stand-in for the phoneme model, which can't be had: writes src/main/assets/model.onnx with the
# same interface (input_values float32 [1, N] -> logits float32 [1, T, V], 20 ms frames at 16 kHz).
# Run with Debian's python3 (python3-onnx, python3-numpy): /usr/bin/python3 stubs/make_model.py
import numpy as np
import onnx
from onnx import TensorProto, helper, numpy_helper

VOCAB = 8
# Fixed seed; multiples of 1/64, so the file deflates and only an uncompressed asset opens by fd.
weight = np.random.RandomState(0).randint(-64, 65, size=(VOCAB, 1, 400)).astype(np.float32) / 64
graph = helper.make_graph(
    [
        helper.make_node("Unsqueeze", ["input_values", "axis"], ["wave"]),
        helper.make_node("Conv", ["wave", "weight"], ["conv"], strides=[320]),
        helper.make_node("Transpose", ["conv"], ["logits"], perm=[0, 2, 1]),
    ],
    "phoneme_stand_in",
    [helper.make_tensor_value_info("input_values", TensorProto.FLOAT, [1, "N"])],
    [helper.make_tensor_value_info("logits", TensorProto.FLOAT, [1, "T", VOCAB])],
    [numpy_helper.from_array(np.array([1], np.int64), "axis"), numpy_helper.from_array(weight, "weight")],
)
model = helper.make_model(graph, opset_imports=[helper.make_opsetid("", 13)], ir_version=8)
onnx.checker.check_model(model)
onnx.save(model, "src/main/assets/model.onnx")
